<%@ taglib prefix="props" tagdir="/WEB-INF/tags/props" %>
<jsp:useBean id="propertiesBean" scope="request" type="jetbrains.buildServer.controllers.BasePropertiesBean"/>

<div class="parameter">Product: <props:displayValue name="argument.cons_product"/></div>
<div class="parameter">Location: <props:displayValue name="argument.cons_location"/></div>
<div class="parameter">Trial run: <props:displayValue name="argument.cons_trial" emptyValue="false"/></div>

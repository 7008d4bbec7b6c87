<%@ taglib prefix="props" tagdir="/WEB-INF/tags/props" %>
<%@ taglib prefix="l" tagdir="/WEB-INF/tags/layout" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<jsp:useBean id="propertiesBean" scope="request" type="jetbrains.buildServer.controllers.BasePropertiesBean"/>
<c:set var="savedProduct" value="${propertiesBean.properties['argument.cons_product']}"/>
<c:set var="savedLocation" value="${propertiesBean.properties['argument.cons_location']}"/>

<l:settingsGroup title="Solsta Clean-Up">
  <tr>
    <th><label for="argument.cons_client_id">Client ID: <l:star/></label></th>
    <td><props:textProperty name="argument.cons_client_id" className="longField"/>
      <span class="error" id="error_argument.cons_client_id"></span></td>
  </tr>
  <tr>
    <th><label for="argument.cons_secret">Client secret: <l:star/></label></th>
    <td><props:passwordProperty name="argument.cons_secret" className="longField"/>
      <span class="error" id="error_argument.cons_secret"></span></td>
  </tr>
  <tr>
    <th><label for="argument.cons_product">Product: <l:star/></label></th>
    <td><props:selectProperty name="argument.cons_product" className="longField">
        <props:option value="${savedProduct}"><c:out value="${savedProduct}"/></props:option>
      </props:selectProperty>
      <span class="error" id="error_argument.cons_product"></span></td>
  </tr>
  <tr>
    <th><label for="argument.cons_location">Location: <l:star/></label></th>
    <td><props:selectProperty name="argument.cons_location" className="longField">
        <props:option value="${savedLocation}"><c:out value="${savedLocation}"/></props:option>
      </props:selectProperty>
      <span class="error" id="error_argument.cons_location"></span></td>
  </tr>
  <tr>
    <th><label for="argument.cons_trial">Trial run:</label></th>
    <td><props:checkboxProperty name="argument.cons_trial"/></td>
  </tr>
  <tr>
    <th><label for="argument.warnings_as_errors">Warnings as errors:</label></th>
    <td><props:checkboxProperty name="argument.warnings_as_errors"/></td>
  </tr>
  <tr>
    <th><label for="argument.verbose_logging">Verbose logging:</label></th>
    <td><props:checkboxProperty name="argument.verbose_logging"/></td>
  </tr>
</l:settingsGroup>

<script type="text/javascript">
  (function() {
    var field = function(name) { return document.getElementById(name); };
    var product = field('argument.cons_product'), location = field('argument.cons_location');

    // Asks /ssn_access.html with the credentials from the form; the answer is JSON.
    function ask(type, headers, onAnswer) {
      var request = new XMLHttpRequest();
      request.open('GET', (window['base_uri'] || '') + '/ssn_access.html');
      request.setRequestHeader('X-SSN-ReqType', type);
      request.setRequestHeader('X-SSN-ClientId', field('argument.cons_client_id').value);
      request.setRequestHeader('X-SSN-Secret', field('argument.cons_secret').value);
      for (var name in headers) request.setRequestHeader(name, headers[name]);
      request.onload = function() { if (request.status == 200) onAnswer(JSON.parse(request.responseText)); };
      request.send();
    }

    // Replaces the choices, keeping the selected (or saved) value selected.
    function fill(select, choices) {
      var keep = select.value;
      select.options.length = 0;
      choices.forEach(function(choice) { select.add(new Option(choice.name, choice.id, false, choice.id == keep)); });
    }

    function loadLocations() {
      ask('sources', {'X-SSN-Product': product.value}, function(answer) {
        fill(location, answer.locations.map(function(l) { return {id: l, name: l}; }));
      });
    }

    function loadProducts() {
      ask('products', {}, function(answer) { fill(product, answer.products); loadLocations(); });
    }

    product.onchange = loadLocations;
    field('argument.cons_client_id').onchange = loadProducts;
    field('argument.cons_secret').onchange = loadProducts;
    loadProducts();
  })();
</script>

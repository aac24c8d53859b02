<%@ Page Language="VB" %>
<html>
<head>
<title></title>
</head>
<body>
<form runat="server">
</form>
</body>
</html>

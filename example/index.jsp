<%@ page contentType="text/plain; charset=UTF-8" %><%@ taglib uri="com.cj.digest" prefix="d" %>
Digests of data/sample.txt

md5, Base64: <d:getDigestFile algorithm="md5" data="data/sample.txt"/>
SHA-256 by absolute path: <d:getDigestFile algorithm="SHA-256" data='<%= application.getRealPath("/data/sample.txt") %>'/>
sha-1 named by the body: <d:getDigestFile algorithm="sha-1">
 data/sample.txt
</d:getDigestFile>
stored as sum:<d:getDigestFile id="sum" algorithm="sha-1" data="data/sample.txt"/>|
sum: <%= sum %> (<%= sum.length() %> chars)
stored as raw:<d:getDigestFile id="raw" algorithm="md5" encode="false" data="data/sample.txt"/>|
raw: <%= ((byte[]) raw).length %> bytes
md5, raw bytes: <d:getDigestFile algorithm="md5" encode="false" data="data/sample.txt"/>

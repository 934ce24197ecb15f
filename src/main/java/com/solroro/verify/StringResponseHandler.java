/*
 * Turns an HTTP response into its body as a String, for use as an HttpClient response handler. A
 * 200 response is read in full, and it is decompressed first when Content-Encoding says gzip. Any
 * other status drains the body and throws.
 */
package com.solroro.verify;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public final class StringResponseHandler implements ResponseHandler<String>{

    public final String handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        String response1 = null;
        int i = response.getStatusLine().getStatusCode();
        if (i == 200) {
            Header contentEncodingHeader = response.getFirstHeader("Content-Encoding");
            String contentEncoding = null;
            if (contentEncodingHeader != null) contentEncoding = contentEncodingHeader.getValue();
            // The match ignores case, so "GZIP" also takes this branch; the null check covers
            // responses without the header.
            if (contentEncodingHeader != null && contentEncoding.equalsIgnoreCase("gzip")) {
                GZIPInputStream value = new GZIPInputStream(entity.getContent());
                try {
                    ByteArrayOutputStream contentBaos = new ByteArrayOutputStream();
                    byte[] gzipInputBuffer = new byte[1024];
                    int count = 0;
                    while ((count = value.read(gzipInputBuffer)) > 0) {
                        contentBaos.write(gzipInputBuffer, 0, count);
                    }
                    // Decompressed bytes are always decoded as UTF-8, whatever charset the
                    // response declares.
                    response1 = new String(contentBaos.toByteArray(), "UTF-8");
                    return response1;
                } finally {
                    value.close();
                }
            } else if (entity != null) {
                response1 = EntityUtils.toString(entity);
                return response1;
            }
        } else {
            if (entity != null) {
                // Draining the body first lets the connection be released before the exception
                // leaves.
                entity.consumeContent();
            }
            throw new RuntimeException("Server error: " + response.getStatusLine());
        }

        // Reached only for a 200 response that is not gzip and has no entity, so the result is
        // null.
        return response1;
    }
}

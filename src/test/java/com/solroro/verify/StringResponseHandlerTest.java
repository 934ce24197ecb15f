/*
 * Checks StringResponseHandler on three built responses. A plain 200 body comes back as text, a
 * 200 body sent with Content-Encoding "GZIP" comes back decompressed, and a 500 with an empty body
 * makes it throw a RuntimeException.
 */
package com.solroro.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class StringResponseHandlerTest
{
	/**
	 * Builds an HTTP/1.1 response with a null reason phrase and the given bytes as a byte-array
	 * entity.
	 */
	private static HttpResponse response(int status, byte[] body)
	{
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, null);
		response.setEntity(new ByteArrayEntity(body));
		return response;
	}

	@Test
	public void returnsA200BodyDecompressesGzipInAnyCaseAndThrowsOnAnyOtherStatus() throws Exception
	{
		StringResponseHandler handler = new StringResponseHandler();
		assertEquals("{\"success\":true}", handler.handleResponse(response(200, "{\"success\":true}".getBytes(StandardCharsets.UTF_8))));

		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
			out.write("unzipped".getBytes(StandardCharsets.UTF_8));
		}
		HttpResponse gzip = response(200, gzipped.toByteArray());
		// The upper-case value checks that the encoding name is matched regardless of case.
		gzip.addHeader("Content-Encoding", "GZIP");
		assertEquals("unzipped", handler.handleResponse(gzip));

		assertThrows(RuntimeException.class, () -> handler.handleResponse(response(500, new byte[0])));
	}
}

/*
 * Callbacks that let callers add request headers, supply raw body bytes, or override the body
 * content type.
 */
package com.htc.vpc.connect;

import java.util.Map;

public interface IVpcRequest {
	interface ICustomHeadersWriter {
		void writeHeaders(Map<String, String> headers);
	}

	interface ICustomBodyWriter {
		byte[] writeBody();
	}

	interface IBodyContentTypeSpecifier {
		String getBodyContentType();
	}
}

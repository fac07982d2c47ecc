/*
 * Echoes what the filter hands on: the request body decoded as UTF-8, then one newline-prefixed
 * name=value line per parameter value, so tests can compare decrypted output as plain text.
 */
package com.gw.astp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 示例应用（只在测试和 mvn jetty:run 中使用）：把过滤器交下来的 body 和参数表（getParameterMap）里每个参数的全部值原样写回
 */
public class GwAstpEchoServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream inputStream = request.getInputStream();
		int _byte;
		// Reads byte by byte to end of stream; an empty body leaves the output starting directly
		// with the parameter lines.
		while ((_byte = inputStream.read()) != -1) {
			body.write(_byte);
		}
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter writer = response.getWriter();
		writer.print(body.toString("UTF-8"));
		Map<String, String[]> params = request.getParameterMap();
		// Names come from getParameterNames and values from getParameterMap, so each value of a
		// repeated parameter gets its own line.
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			for (String value : params.get(name)) {
				writer.print("\n" + name + "=" + value);
			}
		}
	}
}

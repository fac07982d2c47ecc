/*
 * Request wrapper that reads the whole original body in its constructor, decrypts it with one
 * doFinal call using the filter's initialised cipher, and serves the plaintext from memory. Each
 * getInputStream call returns a fresh stream over the same bytes, so the body can be read more
 * than once. getReader decodes the body with the request encoding, or UTF-8 if none is set.
 */
package com.gw.astp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.crypto.Cipher;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

//重写HttpServletRequest的inputStream流的数据
public class GwAstpInputStreamRequestWrapper extends HttpServletRequestWrapper {
	private final byte[] bodyBytes;
	private final Cipher cipher;

	public GwAstpInputStreamRequestWrapper(HttpServletRequest request,Cipher _cipher) {
		super(request);
		cipher = _cipher;
		ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
		try {
			InputStream inputStream=request.getInputStream();
			
			int _byte;
			// Copies the body byte by byte until end of stream, so ciphertext and plaintext are
			// both held in memory.
			while ((_byte=inputStream.read())!=-1) {
				byteArrayOutputStream.write(_byte);
			}
			// A single doFinal over the full ciphertext; any cipher error, such as a length that
			// does not fit the block size, is rethrown as GwAstpException.
			bodyBytes = cipher.doFinal(byteArrayOutputStream.toByteArray());
			inputStream.close();
		} catch (Exception ex) {
			throw new GwAstpException("解密body区发生错误",ex);
		}finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bodyBytes);
		return new ServletInputStream() {
			@Override
			public boolean isFinished() {
				// Finished once this call's in-memory copy is drained; isReady can return true
				// because reading never blocks.
				return byteArrayInputStream.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {}

			@Override
			public int read() throws IOException {
				return byteArrayInputStream.read();
			}
		};
	}

	public BufferedReader getReader() throws IOException {
		return new BufferedReader(new InputStreamReader(this.getInputStream(), getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding()));
	}

	public byte[] getBodyBytes() {
		return bodyBytes;
	}
}

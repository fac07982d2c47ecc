/*
 * Request wrapper that replaces selected parameters with decrypted values and leaves every other
 * parameter to the wrapped request. The filter's constructor goes through the listed names. For
 * each value it Base64-decodes the text, decrypts it with the shared cipher, and decodes the
 * plaintext with the request encoding or UTF-8. The getters look in this map first.
 */
package com.gw.astp;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

//继承HttpServletRequestWrapper,对请求参数做修改
public class GwAstpParameterRequestWrapper extends HttpServletRequestWrapper {
	/**
	 * Holds only overridden parameters; a name missing from this map falls through to the original
	 * request.
	 */
	private Map<String, String[]>	params	= new HashMap<String, String[]>();
	private Cipher cipher;
	private String[] paramKeys;
	/**
	 * Copies the original parameter map, so every parameter the request had is answered from the
	 * copy.
	 */
	public GwAstpParameterRequestWrapper(HttpServletRequest request) throws IOException {
		super(request);
		/* 将参数表赋予本类的参数表 */
		this.params.putAll(request.getParameterMap());
	}

	public GwAstpParameterRequestWrapper(HttpServletRequest request, Cipher _cipher,String[] _paramKeys) throws IOException {
		super(request);
		Charset charset = Charset.forName(request.getCharacterEncoding()==null?"UTF-8":request.getCharacterEncoding());
		this.cipher = _cipher;
		this.paramKeys = _paramKeys;
		for(String param:paramKeys) {
			String[] encryptedValues = request.getParameterValues(param); // 加密的参数
			// Listed names that are absent from the request are skipped, so they stay absent
			// instead of mapping to an empty array.
			if(encryptedValues!=null) {
				int len = encryptedValues.length;
				String[] decryptedValues =new String[len];// 原参数
				for(int i=0;i<len;i++)
					try {
						// doFinal resets the cipher after each call, so every value is decrypted
						// as a separate message with the same key and IV.
						decryptedValues[i]  = new String(cipher.doFinal(GwAstpBase64Tool.decodeBase64(encryptedValues[i].getBytes(GwAstpRsaTool.charset))),charset); // 更新参数
					} catch (Exception e) {
						throw new GwAstpException("解密参数发生错误："+param,e);
					}
				this.params.put(param, decryptedValues); // 增加参数
			}
		}
	}

	// 重载getParameter，先检查自定义的参数表，再执行原方法
	@Override
	public String getParameter(String name) {
		if (this.params.containsKey(name)) {
			String values[] = params.get(name);
			if (values == null || values.length == 0)
				return null;
			return values[0];
		} else
			return super.getRequest().getParameter(name);
	}

	// 重载getParameterValues，先检查自定义的参数表，再执行原方法
	@Override
	public String[] getParameterValues(String name) {
		if (this.params.containsKey(name)) {
			String[] values = params.get(name);
			if (values == null || values.length == 0)
				return null;
			return values;
		} else
			return super.getRequest().getParameterValues(name);
	}

	// 重载getParameterMap，自定义的参数表覆盖原参数表
	@Override
	public Map<String, String[]> getParameterMap() {
		// Builds a new map on each call: the originals go in first, and decrypted entries then
		// replace any with the same name.
		Map<String, String[]> map = new HashMap<String, String[]>(super.getRequest().getParameterMap());
		map.putAll(params);
		return map;
	}

}

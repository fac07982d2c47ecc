/*
 * Unchecked exception for every ASTP failure; the no-argument form supplies a default message, so
 * it can leave doFilter without being declared.
 */
package com.gw.astp;

public class GwAstpException extends RuntimeException {
	private static final long		serialVersionUID	= -6747955997553434103L;

	public GwAstpException() {
		this("ASTP 安全访问异常");
	}
	
	public GwAstpException(String msg) {
		super(msg);
	}
	
	public GwAstpException(String msg, Throwable e){
		super(msg,e);
	}
	
	public GwAstpException(Throwable e){
		super(e);
	}
}

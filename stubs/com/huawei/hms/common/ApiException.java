// Stand-in for Huawei's HMS SDK (no registry here serves it): the error HmsInstanceId.getToken throws.
package com.huawei.hms.common;

public class ApiException extends Exception {
	public ApiException(String message) {
		super(message);
	}
}

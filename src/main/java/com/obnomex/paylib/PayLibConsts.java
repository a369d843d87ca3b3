package com.obnomex.paylib;

/**
 * Names for the purchase signature check. They are left unfilled here, so every purchase
 * signature is refused.
 */
public class PayLibConsts {

	public static PayLibConsts get;

	public static void create() {
		get = new PayLibConsts();
	}

	public String GPIAB3_KEY_FACTORY_ALGORITHM;
	public String GPIAB3_SIGNATURE_ALGORITHM;
	public String GPIAB3_SIGNATURE_CLASS;
	public String GPIAB3_PUBLICKEY_CLASS;
	public String GPIAB3_GETINSTANCE_METHOD;
	public String GPIAB3_INITVERIFY_METHOD;
	public String GPIAB3_UPDATE_METHOD;
	public String GPIAB3_VERIFY_METHOD;
	public String GPIAB3_BYTEARRAY_TYPE;
}

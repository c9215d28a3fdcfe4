package com.draratro.drbd.reader.java.app;

/**
 * Names of the consumer credentials, built from code points at runtime.
 */
class ReaderAppKeys$PrivateKeys {

	/**
	 * Private constructor, so this class is never instantiated. It only holds static names.
	 */
	private ReaderAppKeys$PrivateKeys() {
	}

	/**
	 * ReaderAppKeys passes this as the credential type to AesCrypto.decrypt.
	 */
	public static final String consumerSecretName =
	        com.draratro.drbd.java.util.StringUtils2.fromCodePoints(67, 111, 110, 115, 117, 109, 101, 114, 83, 101, 99, 114, 101, 116);
	public static final String consumerKeyName =
	        com.draratro.drbd.java.util.StringUtils2.fromCodePoints(67, 111, 110, 115, 117, 109, 101, 114, 75, 101, 121);
	
}

package com.obnomex.paylib;

/**
 * Maps the platform's sku names to the store's and back.
 */
public interface SkuMapping {

	String mapToPlatformSku(String a_StoreSku);

	String mapToStoreSku(String a_PlatformSku);
}

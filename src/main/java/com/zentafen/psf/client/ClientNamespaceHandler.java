/*
 * Spring XML namespace handler that registers ClientManagerBeanDefinitionParser for the
 * client-manager element.
 */
package com.zentafen.psf.client;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class ClientNamespaceHandler extends NamespaceHandlerSupport{
	
	public void init() {
		registerBeanDefinitionParser("client-manager", new ClientManagerBeanDefinitionParser());
	}

}

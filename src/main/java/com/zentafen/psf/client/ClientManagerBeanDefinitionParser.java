/*
 * Turns a client-manager XML element into a ClientManager bean definition: three constructor
 * arguments from attributes, optional tuning attributes as properties, and init and destroy as its
 * lifecycle methods.
 */
package com.zentafen.psf.client;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * 解析 &lt;client-manager&gt; 元素为ClientManager，init()创建连接池，destroy()关闭
 */
public class ClientManagerBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

    @Override
    protected Class<?> getBeanClass(Element element) {
        return ClientManager.class;
    }

    @Override
    protected void doParse(Element element, BeanDefinitionBuilder builder) {
        // Constructor arguments are positional, so the order serviceType, version, serviceCenter
        // must stay; a missing attribute reads as an empty string.
        builder.addConstructorArgValue(element.getAttribute("serviceType"));
        builder.addConstructorArgValue(element.getAttribute("version"));
        // The center list is split on commas, trimmed, with empty tokens dropped: "a:1, b:2" gives
        // two entries.
        builder.addConstructorArgValue(StringUtils.tokenizeToStringArray(element.getAttribute("serviceCenter"), ","));
        // 未配置的项保留ClientManager的默认值
        for (String name : new String[] {"poolSize", "connectTimeout", "networkTimeout", "pkgSize"}) {
            if (element.hasAttribute(name)) {
                // Values go in as strings and Spring converts them to each property's type.
                builder.addPropertyValue(name, element.getAttribute(name));
            }
        }
        builder.setInitMethodName("init");
        builder.setDestroyMethodName("destroy");
    }
}

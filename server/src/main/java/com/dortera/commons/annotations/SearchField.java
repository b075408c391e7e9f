package com.dortera.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SearchField {
	
	/**
	 * 返回查询字段及具体比较方法 例如  "user_name like ?"
	 */
	String value();
	
	/**
	 * 数据类型 1数值型、 2字符串型
	 * @return
	 */
	int type() default 2;
}

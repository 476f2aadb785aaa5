/*
 * Runtime-retained type annotation with a name and a level defaulting to 1; AccessInvoker passes
 * the name as the single argument to a reflected method.
 */
package com.torrara.api.b;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * target:用于定义注解可以使用的技术允许，如类、方法、字段等
 * Retention:用于定义注解保留的阶段，声明为RetentionPolicy.RUNTIME, 表示可在编译完成后的class中使用
 */
@Target(ElementType.TYPE) //注解用在类型（如类、接口、枚举）上
@Retention(RetentionPolicy.RUNTIME)
public @interface Access {

    String name() default "";
    int level() default 1;
}

package io.norveno.tenant.enumeration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because TenantAspect reads this annotation through reflection.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RunJobOnAllTenants {

    /**
     * Nome dado ao job para ser executado ex: Integracao-Imagem
     */
    String jobName() default "";

}

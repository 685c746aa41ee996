/*
 * Marks a Retrofit interface method as an HTTP DELETE that carries a body; runtime retention lets
 * Retrofit read it.
 */
package ms.loop.loopsdk.api;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import retrofit.http.RestMethod;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * A DELETE request that carries a body.
 */
@Documented
@Target(METHOD)
@Retention(RUNTIME)
@RestMethod(value = "DELETE", hasBody = true)
public @interface DeleteWithBody {
    /**
     * The relative request path.
     */
    String value();
}

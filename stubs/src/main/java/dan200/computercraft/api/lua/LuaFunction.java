// Part of the stand-in for the mod CC: Tweaked.
package dan200.computercraft.api.lua;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a public method of a peripheral as callable from Lua, under its own name or the names given. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaFunction {
    String[] value() default {};

    boolean mainThread() default false;

    boolean unsafe() default false;
}

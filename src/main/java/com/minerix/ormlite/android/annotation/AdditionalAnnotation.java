/*
 * Declares a sort-order enum and five annotations, all retained at runtime so they can be read by
 * reflection while the app runs. Three of them mark entity classes with a default content URI, a
 * contract class name and a vendor MIME type. The other two mark fields with a default sort order
 * and a projection-map value.
 */
package com.minerix.ormlite.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class AdditionalAnnotation {
    public enum SortOrder {
        /**
         * DEFAULT overrides toString to return an empty string, while ASC and DESC keep their
         * constant names "ASC" and "DESC".
         */
        DEFAULT {
            @Override
            public String toString() {
                return "";
            }
        },
        ASC,
        DESC,
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public static @interface DefaultContentUri {
        String authority() default "";

        String path() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public static @interface Contract {
        String contractClassName() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public static @interface DefaultContentMimeTypeVnd {
        String name() default "";

        String type() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface DefaultSortOrder {
        SortOrder order() default SortOrder.DEFAULT;
        int weight() default 0;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface ProjectionMap {
        String value();
    }
}

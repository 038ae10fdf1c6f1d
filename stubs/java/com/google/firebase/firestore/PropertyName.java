// Stand-in for Firestore's @PropertyName (Firebase is not served here): the stored field name of a
// property, used by the in-memory Firestore's object mapper on getters, setters and public fields.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface PropertyName {
    String value();
}

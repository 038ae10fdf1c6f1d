// Stand-in for Firestore's @DocumentId (Firebase is not served here): marks the property that the
// in-memory Firestore's object mapper fills with the document's reference (or id) and never stores.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface DocumentId {
}

// Stand-in for Firebase Storage's StorageReference (firebase-storage is not served here).
// Database only declares a field of this type, so the class is empty.
package com.google.firebase.storage;

/**
 * Has no members, unlike Firebase's StorageReference, which offers child, upload and download
 * calls.
 */
public class StorageReference {
}

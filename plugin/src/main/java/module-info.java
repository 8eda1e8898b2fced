/**
 * Open module exporting one annotations package, allowing reflective access throughout.
 */
open module com.google.j2objc.annotations {
    exports com.google.j2objc.annotations;
    requires java.base;
}

package com.zoho.commons.methodmonitor.client.dataholder;

import java.util.Objects;

/**
 * MethodDetailsWrapper is a data holder class that encapsulates the identification details 
 * of a method in the call tree. It can hold package name, class name, and method name.
 * 
 * This class is immutable - instances cannot be modified after construction.
 * Equality is based on package, class and method name only.
 */

public class MethodDetailsWrapper {

    private final String packageName;
    private final String className;
    private final String methodName;
    /**
     * skippable is left out of equals and hashCode, so two wrappers differing only in it are equal
     * and share one map key.
     */
    private final boolean skippable;

    public MethodDetailsWrapper(String packageName, String className, String methodName) {
        this(packageName, className, methodName, false);
    }

    public MethodDetailsWrapper(String packageName, String className, String methodName, boolean skippable) {
        this.packageName = packageName;
        this.className = className;
        this.methodName = methodName;
        this.skippable = skippable;
    }

    /**
     * Returns the package name of the method.
     * 
     * @return Package name
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the class name containing the method.
     * 
     * @return Class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * Returns the name of the method.
     * 
     * @return Method name
     */
    public String getMethodName() {
        return methodName;
    }

    /**
     * Returns whether this method is marked as skippable.
     */
    public boolean isSkippable() {
        return skippable;
    }

    @java.lang.Override
    public boolean equals(java.lang.Object obj) {
        // Identity returns true at once; otherwise the classes must match exactly, so a subclass
        // instance never equals a base instance.
        if (obj == this) {
            return true;
        } else if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        MethodDetailsWrapper methodNode = (MethodDetailsWrapper) obj;
        // This instance's three names must be non-null here, or equals throws
        // NullPointerException.
        return packageName.equals(methodNode.packageName) &&
               className.equals(methodNode.className) &&
               methodName.equals(methodNode.methodName);
    }

    @java.lang.Override
    public int hashCode() {
        // This hashes the same three fields that equals compares, which keeps the two consistent.
        return Objects.hash(packageName, className, methodName);
    }
}

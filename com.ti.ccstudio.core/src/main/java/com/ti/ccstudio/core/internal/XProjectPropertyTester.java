/*
 * Subclass of the platform's project property tester that adds nothing, so it behaves the same
 * under its own class name.
 */
package com.ti.ccstudio.core.internal;

import org.eclipse.core.internal.propertytester.ProjectPropertyTester;

public class XProjectPropertyTester extends ProjectPropertyTester {

}

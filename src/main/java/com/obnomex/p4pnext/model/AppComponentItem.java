/*
 * Base for entries that belong to one AppComponent, which subclasses reach through mAppComponent.
 */
package com.obnomex.p4pnext.model;

public abstract class AppComponentItem {
	protected AppComponent mAppComponent;
	
	public AppComponentItem(AppComponent component) {
		this.mAppComponent = component;
	}
}

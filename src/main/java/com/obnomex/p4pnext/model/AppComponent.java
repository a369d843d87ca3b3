/*
 * Holds the fixed identity of one app component (app id, component id, parent id and name) and an
 * item list that is set after construction. The two-argument constructor builds the root
 * component, with both ids set to -1.
 */
package com.obnomex.p4pnext.model;

import android.annotation.SuppressLint;

import java.util.List;

@SuppressLint("DefaultLocale")
public class AppComponent {

	private final int appId;

	private final int componentId;

	private final int parentComponentId;

	private final String name;
	
	
	/**
	 * Stays null until setItems is called, and the list is stored as given rather than copied.
	 */
	private List<AppComponentItem> items;


	public AppComponent(int appId, int componentId, int parentComponentId, String name) {
		super();
		this.appId = appId;
		this.componentId = componentId;
		this.parentComponentId = parentComponentId;
		this.name = name;
	}



	public int getAppId() {
		return appId;
	}

	public int getComponentId() {
		return componentId;
	}

	public List<AppComponentItem> getItems() {
		return items;
	}

	public String getName() {
		return name;
	}

	public int getParentComponentId() {
		return parentComponentId;
	}

	public void setItems(List<AppComponentItem> items) {
		this.items = items;
	}
	//we need a "fake" mainAppComponent
	public AppComponent(int appId, String name){
		this.appId = appId;
		this.componentId = -1;
		this.parentComponentId = -1;
		this.name = name;
		
	}
}

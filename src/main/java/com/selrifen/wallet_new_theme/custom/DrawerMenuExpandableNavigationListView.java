/*
 * Expandable drawer menu that holds group headers with child items. It tracks one active group and
 * at most one selected child. Call initialize first, since it creates the header list. Then call
 * addHeader for each group and initAdapter to bind them through NavigationListAdapter. selectItem
 * and setSelected update the active and selected flags on the model items and refresh the adapter.
 */
package com.selrifen.wallet_new_theme.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

import app.wallet.ui.NavigationListAdapter;

import app.model.DrawerChildItem;
import app.model.MenuItem2;

/** Custom ExpandableListView used for the drawer menu.
 * 
 * */
public class DrawerMenuExpandableNavigationListView extends ExpandableListView
{

	private ArrayList<MenuItem2> headers;
	private Context context;
	/**
	 * selectedChild is -1 when no child is selected; selectedGroup starts at group 0.
	 */
	private int selectedGroup=0 ,selectedChild=-1;
	private OnGroupClickListener groupClickListener;
	private OnChildClickListener childClickListener;
	private NavigationListAdapter adapter;

	public DrawerMenuExpandableNavigationListView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns this for chaining. Throws NullPointerException if initialize has not yet created the
	 * list.
	 */
	public DrawerMenuExpandableNavigationListView addHeader(MenuItem2 header)
	{
		headers.add(header);
		return this;
	}

	public DrawerMenuExpandableNavigationListView setChildClickListener(OnChildClickListener childClickListener) 
	{
		this.childClickListener = childClickListener;
		setOnChildClickListener(this.childClickListener);
		return this;
	}

	public DrawerMenuExpandableNavigationListView setGroupClickListener(OnGroupClickListener groupClickListener) 
	{
		this.groupClickListener = groupClickListener;
		setOnGroupClickListener(this.groupClickListener);
		return this;
	}

	/**
	 * Uses the context from initialize and the headers added so far, so call it after all headers
	 * are added.
	 */
	public DrawerMenuExpandableNavigationListView initAdapter() 
	{
		adapter = new NavigationListAdapter(context, R.layout.list_view_item_row, headers);
		setAdapter(adapter);
		return this;
	}

	public DrawerMenuExpandableNavigationListView initialize(Context context) 
	{
		this.context = context;
		headers = new ArrayList<MenuItem2>();
		return this;
	}

	/**
	 * Clears the previous group's active flag and its selected child, then marks the new child
	 * selected. The new group itself is not marked active. Both positions must exist in the list.
	 */
	public void selectItem(int groupPosition, int childPosition) 
	{
		headers.get(selectedGroup).setActive(false);
		if(selectedChild!=-1)
		{
			((DrawerChildItem)headers.get(selectedGroup).getChildren().get(selectedChild)).setChildSelected(false);
		}
		selectedGroup=groupPosition;
		selectedChild=childPosition;
		((DrawerChildItem)headers.get(groupPosition).getChildren().get(childPosition)).setChildSelected(true);
		adapter.notifyDataSetChanged();
	}
	
	public ArrayList<MenuItem2> getListHeader() {
		return headers;
	}
	
	/***
	 * Marks the given group as active and clears the previous selection.
	 * @param groupPosition
	 */
	public void setSelected(int groupPosition) {
		// If the group is already active nothing changes, so a repeated click does not clear its
		// selected child.
		MenuItem2 itemSelected = headers.get(groupPosition);
		if (!itemSelected.isActive()) {
			headers.get(selectedGroup).setActive(false);
			if(selectedChild!=-1)
			{
				((DrawerChildItem)headers.get(selectedGroup).getChildren().get(selectedChild)).setChildSelected(false);
				 // Resetting to -1 stops a later call from trying to clear a child that is no
				 // longer selected.
				 selectedChild=-1;
			}
			itemSelected.setActive(true);
			selectedGroup=groupPosition;
			adapter.notifyDataSetChanged();
		}
		
	}
}

/*
 * Supplies rows for an Android list from a list of option parameters, building each row from one
 * named layout found in the layout resources that ApkResourcesWrapper provides. getView reuses a
 * recycled row or builds one through Utils.getCurrentView. initControls then re-reads the same
 * layout XML, finds text and image elements by numeric id, and writes the row's parameter value
 * into each DynamicTextView among them.
 */
package com.sdk.common.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrovik.cardterminal.ui.controls.DynamicTextView;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ListAdapter extends BaseAdapter
{
	private List<Option.Params> listData;
	private Context context;
	private Resources resources;
	/**
	 * Layout resource name used both to build rows and to re-read their XML; when it is null,
	 * initControls leaves rows unfilled.
	 */
	private String currentLayoutId;

	public ListAdapter(Context context, String layout, List<Option.Params> list)
	{
		this.context = context;
		this.listData = list;
		currentLayoutId = layout;
		resources = ApkResourcesWrapper.getInstance(context).getResource(ApkResourcesWrapper.ResourcesType.LAYOUT);
	}

	@Override
	public int getCount()
	{
		return listData != null
			? listData.size()
			: 0;
	}

	@Override
	public Object getItem(int i)
	{
		return listData != null
			? listData.get(i)
			: null;
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup)
	{
		if (view == null)
		{
			// A recycled row still shows the previous item's text until initControls overwrites it
			// below.
			view = Utils.getCurrentView(resources, currentLayoutId, Constants.layoutsPackage, context);
		}

		if (view != null)
		{
			Option.Params params = getParam(i);
			initControls(view, currentLayoutId, params);
		}
		else
		{
			// Falls back to an empty View so the list never receives null.
			view = new View(context);
		}

		return view;
	}

	public Option.Params getParam(int position)
	{
		return (Option.Params) getItem(position);
	}

	private void initControls(View view, String currentLayout, Option.Params params)
	{
		if (currentLayout == null)
		{
			return;
		}

		int resourceId = resources.getIdentifier(currentLayout, "layout", Constants.layoutsPackage);
		XmlResourceParser parser = resources.getXml(resourceId);
		int eventType = -1;

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			boolean textViews = false;

			if (eventType == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				textViews = name != null && (name.equals(Constants.textView) || name.equals(Constants.imageView));
			}

			if (textViews)
			{
				String idValue = parser.getAttributeValue(Constants.DEFAULT_NAMESPACE, "id");

				if (idValue != null)
				{
					// Compiled layout XML stores the id as "@" followed by the decimal resource
					// id, so stripping the "@" gives the number to look up.
					int id = Integer.parseInt(idValue.replace("@", ""));

					if (id > 0)
					{
						View child = view.findViewById(id);

						// Every matching DynamicTextView in the row receives the same
						// params.getValue().
						if (child instanceof DynamicTextView)
						{
							((DynamicTextView) child).setText(params.getValue());
						}
					}
				}
			}

			try
			{
				// If next() throws, the walk stops with the controls filled so far.
				eventType = parser.next();
			}
			catch (XmlPullParserException | IOException e)
			{
				e.printStackTrace();
				break;
			}
		}
	}
}

/*
 * Shows the entries of an Option's params as a list and reports a tapped row to the assigned
 * Action. Everything is wired in parse: it builds a ListAdapter from a cell layout named in the
 * XML and the params, installs it, and adds a click listener. The listener sends a FormResult
 * carrying this view's id, the tapped param's id and a position-derived value. A click is reported
 * only when the hosting context is the activity class from CommonConfig and setAction has been
 * called.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.widget.ListView;

import com.sdk.common.CommonConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.adapter.ListAdapter;
import com.sdk.common.ui.controls.Action;
import com.sdk.common.ui.controls.Actionable;
import com.sdk.common.ui.controls.DynamicUIControl;

public class DynamicListView extends ListView implements DynamicUIControl, Actionable {
    /**
     * Name of the custom-namespace XML attribute that names the per-row cell layout handed to
     * ListAdapter.
     */
    private static final String CELL_LAYOUT_KEY = "list_cell_layout";

    private ListAdapter adapter;
    protected String viewId;
    private Action action;

    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public void setId(String id) {
        viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // Without options or a param list nothing is set up, so the list stays empty and taps do
        // nothing.
        if (options != null && options.getParams() != null) {
            // May be null if the attribute is absent; it is passed to ListAdapter unchecked.
            String cell_layout_name = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, CELL_LAYOUT_KEY);
            adapter = new ListAdapter(getContext(), cell_layout_name, options.getParams());
            setAdapter(adapter);
            // The listener reads the adapter and action fields at tap time, so setAction may come
            // before or after parse.
            setOnItemClickListener((parent, view, position, id) -> {
                if (adapter == null) {
                    return;
                }
                Option.Params param = adapter.getParam(position);
                // Compares exact classes, so a subclass of the configured activity does not
                // qualify; a null action also drops the click silently.
                if (getContext().getClass().equals(CommonConfig.getClassActivity()) && action != null) {
                    // The third value is the row position plus 8000, for example position 2 gives
                    // "8002".
                    action.action(new FormResult(viewId, param.getParamId(), String.valueOf(position + 8000)));
                }
            });
        }
    }

}

/*
 * Shows one terminal form screen chosen by a layout id, binds its dynamic controls to option data,
 * and reports the user's outcome through AbstractLogic.setResult. getInstance puts the options
 * into the arguments bundle. onCreate restores them, preferring saved state, indexes them by
 * control id and loads the layout resources. onCreateView inflates "layout_<id>", and initControls
 * then walks the layout XML again to bind every listed control tag. Keypad buttons, the crypto
 * device's pin-pad callback and Actionable controls all act on the single editable field captured
 * during that walk, and onDestroyView removes the pin-pad hooks that onCreateView set.
 */
package com.sdk.common.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.ui.controls.ActionbarMenuButton;
import com.torrovik.cardterminal.ui.controls.DynamicEditableTextView;
import com.torrovik.cardterminal.ui.controls.DynamicalEditText;
import com.torrovik.cardterminal.ui.controls.PinpadBackDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadBaseButton;
import com.torrovik.cardterminal.ui.controls.PinpadBaseImageButton;
import com.torrovik.cardterminal.ui.controls.PinpadCancelDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadNumericDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadSuccessDynamicButton;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.Actionable;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.controls.Editable;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TerminalFragment extends Fragment
{
	private static final String TAG = TerminalFragment.class.getName();

	//Map of <viewsId of dynamic controls, view>
	private HashMap< String, View > idToView = new HashMap<>();
	//Map of <view, viewId of dynamic controls>
	private HashMap< View, String > viewToId = new HashMap<>();
	//Set of all dynamic controls on the screen
	private HashSet< View > views = new HashSet<>();

	/**
	 * Built in onCreate as "layout_" + currentLayoutId, so id "12" names the layout "layout_12".
	 */
	private String currentLayoutName;
	/**
	 * Set only when a layout id is present; both view building and the XML walk read from it.
	 */
	private Resources resources;

	public static final String CURRENT_LAYOUT_ID = "CURRENT_LAYOUT_ID";
	public static final String CURRENT_LAYOUT_OPTIONS = "CURRENT_LAYOUT_OPTIONS";

	/**
	 * Compared as a string with the crypto device's pin screen id in onCreateView and
	 * onDestroyView.
	 */
	private String currentLayoutId;
	private List< Option > optionsList;
	private HashMap< String, List< Option.Params > > options;
	/**
	 * Copies of the options keyed by control id. The bare id name computed in initControls looks
	 * them up, and a later option with the same id replaces an earlier one.
	 */
	private HashMap< String, Option > controlsOptions;

	/**
	 * The last DynamicalEditText met in the XML walk; handleResult reads it only when no
	 * DynamicEditableTextView was found.
	 */
	private DynamicalEditText dynamicEditText;
	/**
	 * The last DynamicEditableTextView met in the XML walk; every keypad handler edits this field
	 * and reads its data.
	 */
	private DynamicEditableTextView dynamicEditableTextView;

	/**
	 * Pin-pad buttons keyed by their digit label or by "back", "cancel" and "enter", handed to the
	 * crypto device in onCreateView.
	 */
	public HashMap< String, View > pinPad = new HashMap<>();

	/**
	 * Each option is wrapped through its copy constructor into an ArrayList stored in the
	 * arguments bundle; a null list stores an empty list.
	 */
	public static TerminalFragment getInstance(String layoutId, List< Option > list)
	{
		TerminalFragment fragment = new TerminalFragment();

		ArrayList< Option > params = new ArrayList<>();

		if (list != null)
		{
			for (Option element : list)
			{
				params.add(new Option(element));
			}
		}

		Bundle bnd = new Bundle();
		bnd.putString(CURRENT_LAYOUT_ID, layoutId);
		bnd.putParcelableArrayList(CURRENT_LAYOUT_OPTIONS, params);
		fragment.setArguments(bnd);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Saved state takes priority over the arguments, so a recreated fragment uses what
		// onSaveInstanceState wrote.
		if (savedInstanceState != null)
		{
			currentLayoutId = savedInstanceState.getString(CURRENT_LAYOUT_ID);
			optionsList = savedInstanceState.getParcelableArrayList(CURRENT_LAYOUT_OPTIONS);
		}
		else
		{
			Bundle args = getArguments();

			if (args != null)
			{
				currentLayoutId = args.getString(CURRENT_LAYOUT_ID);
				optionsList = args.getParcelableArrayList(CURRENT_LAYOUT_OPTIONS);
			}
		}

		options = new HashMap<>();
		controlsOptions = new HashMap<>();

		if (optionsList != null)
		{
			for (Option option : optionsList)
			{
				List< Option.Params > childOptions = new ArrayList<>();

				if (option.getParams() != null)
				{
					for(Option.Params element : option.getParams())
					{
						childOptions.add(new Option.Params(element));
					}

					// Options with null params get no entry here but are still added to
					// controlsOptions below.
					options.put(option.getControlId(), childOptions);
				}

				controlsOptions.put(option.getControlId(), new Option(option));
			}
		}

		if (currentLayoutId != null)
		{
			currentLayoutName = "layout_" + currentLayoutId;
			resources = ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.LAYOUT);
			Logger.instance().d(TAG, currentLayoutName);
			// Marks the fragment as a PIN entry screen when the layout id is one of two fixed
			// values.
			AbstractLogic.getInstance().setEnterPinFragment(currentLayoutId.equals(String.valueOf(147)) || currentLayoutId.equals(String.valueOf(149)));
		}
		else
		{
			// Without a layout id, ERROR_NO_SUPPORT is reported at once and resources stays null.
			AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_NO_SUPPORT.code()));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = getCurrentView(currentLayoutName);

		if (view != null)
		{
			initControls(view, currentLayoutName);

			// initControls must run first, because it fills pinPad, and whether pinPad is empty
			// decides if the device is told a custom keyboard is in use.
			if (currentLayoutId.equals(String.valueOf(AbstractTerminal.getInstance().getCryptoDevice().getPinScreenId())))
			{
				AbstractTerminal.getInstance().getCryptoDevice().setPinPadCallback(sdkPinPadCallback);

				AbstractTerminal.getInstance().getCryptoDevice().setIsCustomKeyboard(null != pinPad && !pinPad.isEmpty());

				AbstractTerminal.getInstance().getCryptoDevice().setPinPadUIButtons(pinPad);
			}
		}
		else
		{
			// If the layout cannot be built, ERROR_NO_SUPPORT is reported and null is returned as
			// the view.
			AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_NO_SUPPORT.code()));
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString(CURRENT_LAYOUT_ID, currentLayoutId);
		// optionsList always comes from getParcelableArrayList, so it is an ArrayList or null and
		// the cast holds.
		outState.putParcelableArrayList(CURRENT_LAYOUT_OPTIONS, (ArrayList<Option>) optionsList);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView()
	{
		// Clears the device's callback and buttons only when pin-pad buttons were collected and
		// this is the pin screen.
		if (null != pinPad && !pinPad.isEmpty())
		{
			if (currentLayoutId.equals(""+ AbstractTerminal.getInstance().getCryptoDevice().getPinScreenId()))
			{
				AbstractTerminal.getInstance().getCryptoDevice().setPinPadCallback(null);

				AbstractTerminal.getInstance().getCryptoDevice().setPinPadUIButtons(null);
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onStop()
	{
		// Hide keyboard
		hideKeyboard();

		super.onStop();
	}

	private View getCurrentView(String currentXmlLayoutName)
	{
		return Utils.getCurrentView(resources, currentXmlLayoutName, Constants.layoutsPackage, getActivity());
	}

	private void initControls(View view, String currentLayout)
	{
		// Walks the compiled XML of the inflated layout and matches its elements to views by
		// resource id; eventType starts at -1, so the first pass only advances the parser.
		int resourceId = resources.getIdentifier(currentLayout, "layout", Constants.layoutsPackage);
		XmlResourceParser parser = resources.getXml(resourceId);
		int eventType = -1;

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			boolean isParcelable = false;

			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = parser.getName();
				// Only tags named in Constants.parcelableTypes are bound to options and listeners.
				isParcelable = tagName != null && Constants.parcelableTypes.contains(tagName);
			}

			if (isParcelable)
			{
				String idValue = parser.getAttributeValue(Constants.DEFAULT_NAMESPACE, "id");

				if (idValue != null)
				{
					// The id attribute is "@" followed by the decimal resource id; a non-numeric
					// value throws NumberFormatException out of the walk.
					int id = Integer.parseInt(idValue.replace("@", ""));

					if (id > 0)
					{
						String idName = resources.getResourceName(id);

						if (idName != null)
						{
							// Strips the "<applicationId>:id/control_" prefix, so a resource named
							// "<applicationId>:id/control_amount" becomes the key "amount"; names
							// without that prefix stay whole.
							idName = idName.replace(CommonConfig.getApplicationId() + ":id/control_", "");
						}

						View childView = view.findViewById(id);
						// Null when no option has this control id, in which case parse receives
						// null.
						Option control = controlsOptions.get(idName);

						//Put id and view to the map.
						idToView.put(idName, childView);
						viewToId.put(childView, idName);
						views.add(childView);

						if (childView instanceof DynamicUIControl)
						{
							DynamicUIControl controlView = (DynamicUIControl) childView;
							controlView.setId(idName);
							// The parser still sits on this control's start tag, so parse can read
							// the element's own attributes.
							controlView.parse(parser, control);
						}

						if (childView instanceof PinpadBaseButton)
						{
							// The dot key is shown only in manual-dot amount mode. This check
							// reads dynamicEditableTextView, so the editable field must come
							// before the dot key in the layout.
							if (idName != null && idName.contains("pinpad_dot") && dynamicEditableTextView.getAmountMode() == DynamicEditableTextView.AmountMode.MANUAL_DOT)
							{
								childView.setVisibility(View.VISIBLE);
							}
							initPinpadItemView((PinpadBaseButton) childView);
						}

						if (childView instanceof PinpadBaseImageButton)
						{
							initPinpadImageItemView((PinpadBaseImageButton)childView);
						}

						if (childView instanceof DynamicEditableTextView)
						{
							dynamicEditableTextView = (DynamicEditableTextView) childView;
						}

						if (childView instanceof DynamicalEditText)
						{
							dynamicEditText = (DynamicalEditText) childView;
						}

						if (childView instanceof Actionable)
						{
							Actionable action = (Actionable) childView;
							// Results from Actionable controls all go through handleResult.
							action.setAction(this::handleResult);
						}

						if (childView instanceof ActionbarMenuButton)
						{
							// The action-bar menu button reports a user cancel and then resets the
							// application.
							childView.setOnClickListener(v ->
							{
								FormResult result = new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code());
								AbstractLogic.getInstance().setResult(result);
								AbstractLogic.getInstance().resetApplication();
							});
						}
					}
				}
			}

			try
			{
				// If next() throws, the walk stops with the controls built so far.
				eventType = parser.next();
			}
			catch (XmlPullParserException | IOException e)
			{
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Checks cases in this order. A null result means user cancel, and a control id of
	 * "GO_TO_MENU" reports only its error code. Otherwise the editable text view's data is sent if
	 * that field exists, and failing that the edit text's data, each with that control's id and
	 * encryption flag. If neither field exists, the result passes through unchanged. When the
	 * chosen field's data is null or invalid, no result is set at all.
	 */
	private void handleResult(FormResult formResult)
	{
		if (formResult == null)
		{
			FormResult result = new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code());
			AbstractLogic.getInstance().setResult(result);
		}
		else if (formResult.getIdControl().equals("GO_TO_MENU"))
		{
			AbstractLogic.getInstance().setResult(new FormResult("", "", formResult.getErrorCode()));
		}
		else if (null != dynamicEditableTextView)
		{
			String data = dynamicEditableTextView.getData();
			if((data!= null) && (dynamicEditableTextView.isValid()))
			{
				AbstractLogic.getInstance().setResult(new FormResult(viewToId.get(dynamicEditableTextView),
						data, formResult.getErrorCode(), dynamicEditableTextView.isEncrypted()));
			}
		}
		else if (null != dynamicEditText)
		{
			String sValue2 = dynamicEditText.getData();
            if((sValue2 != null) && (dynamicEditText.isValid()))
            {
                AbstractLogic.getInstance().setResult(new FormResult(viewToId.get(dynamicEditText),
                        sValue2, formResult.getErrorCode(), dynamicEditText.isEncrypted()));
            }
		}
		else
		{
			AbstractLogic.getInstance().setResult(formResult);
		}
	}

	/**
	 * Receives keypad events from the crypto device; each handler posts to the main thread so the
	 * view changes run there whatever thread calls it.
	 */
	private BaseCryptoDevice.PinPadCallback sdkPinPadCallback = new BaseCryptoDevice.PinPadCallback()
	{
		@Override
		public void onNumPressed()
		{
			new Handler(Looper.getMainLooper()).post(() ->
			{
				if (dynamicEditableTextView != null && dynamicEditableTextView.getMode() == Editable.Mode.PIN)
				{
					// This callback carries no digit, so in PIN mode each key press adds a space
					// as a placeholder.
					dynamicEditableTextView.addSymbol(" ");
				}
			});
		}

		@Override
		public void onBackPressed()
		{
			new Handler(Looper.getMainLooper()).post(() ->
			{
				if (dynamicEditableTextView != null && dynamicEditableTextView.getMode() == Editable.Mode.PIN)
				{
					dynamicEditableTextView.removeLastSymbol();
				}
			});
		}

		// OK and cancel from the device keypad change nothing in this fragment.
		@Override
		public void onOkPressed()
		{

		}

		@Override
		public void onCancelPressed()
		{

		}

		@Override
		public void onClearPressed()
		{
			new Handler(Looper.getMainLooper()).post(() ->
			{
				if (dynamicEditableTextView != null && dynamicEditableTextView.getMode() == Editable.Mode.PIN)
				{
					dynamicEditableTextView.clearSymbols();
				}
			});
		}
	};

	/**
	 * Handles taps on the on-screen text pin-pad buttons, acting directly on the editable text
	 * view.
	 */
	private PinpadBaseButton.OnPinpadButtonClickListener pinPadButtonClickListener = new PinpadBaseButton.OnPinpadButtonClickListener()
	{
		@Override
		public void onNumPressed(final String number)
		{
			if (dynamicEditableTextView != null)
			{
				dynamicEditableTextView.addSymbol(number);
			}
		}

		@Override
		public void onBackPressed()
		{
			if (dynamicEditableTextView != null)
			{
				// Back on an empty field cancels only in PIN mode and does nothing in other modes;
				// otherwise, including when data is null, the last symbol is removed.
				if (dynamicEditableTextView.getData() != null && dynamicEditableTextView.getData().isEmpty())
				{
					if (dynamicEditableTextView.getMode() == Editable.Mode.PIN)
					{
						FormResult result = new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code());
						AbstractLogic.getInstance().setResult(result);
					}
				}
				else
				{
					dynamicEditableTextView.removeLastSymbol();
				}
			}
		}

		@Override
		public void onOkPressed()
		{
			if (dynamicEditableTextView != null)
			{
				String id = viewToId.get(dynamicEditableTextView);
				String data = dynamicEditableTextView.getData();
				boolean encrypted = dynamicEditableTextView.isEncrypted();
				// OK reports ERROR_OK with the field's id, data and encryption flag only for
				// non-empty, valid data; otherwise the press is ignored.
				if (data != null && data.length() > 0 && dynamicEditableTextView.isValid())
				{
					AbstractLogic.getInstance().setResult(new FormResult(id, data, ErrorCode.CommonErrors.ERROR_OK.code(), encrypted));
				}
			}
		}

		@Override
		public void onCancelPressed()
		{
			FormResult result = new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code());
			AbstractLogic.getInstance().setResult(result);
		}

		@Override
		public void onClearPressed()
		{
			if (dynamicEditableTextView != null)
			{
				dynamicEditableTextView.clearSymbols();
			}
		}
	};

	/**
	 * Behaves the same as the text-button listener, for pin-pad image buttons.
	 */
	private PinpadBaseImageButton.OnPinpadButtonClickListener pinPadImageButtonClickListener = new PinpadBaseImageButton.OnPinpadButtonClickListener()
	{
		@Override
		public void onNumPressed(final String number)
		{
			if (dynamicEditableTextView != null)
			{
				dynamicEditableTextView.addSymbol(number);
			}
		}

		@Override
		public void onBackPressed()
		{
			if (dynamicEditableTextView != null)
			{
				if (dynamicEditableTextView.getData() != null && dynamicEditableTextView.getData().isEmpty())
				{
					if (dynamicEditableTextView.getMode() == Editable.Mode.PIN)
					{
						FormResult result = new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code());
						AbstractLogic.getInstance().setResult(result);
					}
				}
				else
				{
					dynamicEditableTextView.removeLastSymbol();
				}
			}
		}

		@Override
		public void onOkPressed()
		{
			if (dynamicEditableTextView != null)
			{
				String id = viewToId.get(dynamicEditableTextView);
				String data = dynamicEditableTextView.getData();
				boolean encrypted = dynamicEditableTextView.isEncrypted();
				if (data != null && data.length() > 0 && dynamicEditableTextView.isValid())
				{
					AbstractLogic.getInstance().setResult(new FormResult(id, data, ErrorCode.CommonErrors.ERROR_OK.code(), encrypted));
				}
			}
		}

		@Override
		public void onCancelPressed()
		{
			FormResult result = new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code());
			AbstractLogic.getInstance().setResult(result);
		}

		@Override
		public void onClearPressed()
		{
			if (dynamicEditableTextView != null)
			{
				dynamicEditableTextView.clearSymbols();
			}
		}
	};

	/**
	 * Back, cancel and success buttons are stored under "back", "cancel" and "enter"; other image
	 * buttons get the callback but no pinPad entry.
	 */
	private void initPinpadImageItemView(PinpadBaseImageButton itemView)
	{
		itemView.setCallback(pinPadImageButtonClickListener);
		String id = null;
		if (itemView instanceof PinpadBackDynamicButton)
		{
			id = "back";
		}
		else if (itemView instanceof PinpadCancelDynamicButton)
		{
			id = "cancel";
		}
		else if (itemView instanceof PinpadSuccessDynamicButton)
		{
			id = "enter";
		}

		if (id != null)
		{
			pinPad.put(id, itemView);
		}
	}

	private void initPinpadItemView(PinpadBaseButton itemView)
	{
		itemView.setCallback(pinPadButtonClickListener);
		String id = null;
		if (itemView instanceof PinpadNumericDynamicButton)
		{
			// Numeric keys are keyed by their label, so a button showing "5" is stored under "5",
			// and a repeated label replaces the earlier button.
			id = ((PinpadNumericDynamicButton) itemView).getText().toString();
		}

		if (id != null)
		{
			pinPad.put(id, itemView);
		}
	}

	// Hide keyboard
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (getActivity().getCurrentFocus() != null)
		{
			// The keyboard is hidden through the focused view's window token, so nothing happens
			// when no view has focus.
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}
}

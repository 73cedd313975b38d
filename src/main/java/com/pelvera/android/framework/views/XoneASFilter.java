/*
 * Builds a filter panel from the collection's "asfilter" node, with one input control for each
 * "field" child, chosen by the field's type and attributes. A field of type "NC" becomes a
 * checkbox, one with "dropcoll" becomes a read-only combo, a type starting with "D" becomes a date
 * box, and anything else becomes a text edit. Controls go into RelativeLayout rows stacked
 * vertically, and each one sits to the right of the previous id in its row. Initial values come
 * from macro expressions in the "value" attribute. Clicks on date and combo buttons hand the
 * property name and text view to the hosting MainListCollectionActivity, which opens a dialog; the
 * context must be that activity.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.adapters.EditViewTextWatcher;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;

import java.util.Calendar;

import xone.utils.StringUtils;

/**
 * The class registers itself as the click and checked-change listener on the controls it builds,
 * so all button handling runs through onClick.
 */
@SuppressLint({ "ViewConstructor", "SimpleDateFormat" })
public class XoneASFilter extends LinearLayout implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	// Builds every row during construction; nothing is added later, and a missing asfilter node
	// leaves an empty vertical layout.
	public XoneASFilter(Context context, IXoneCollection p_Collection)
			throws Exception {
		super(context);

		this.setOrientation(LinearLayout.VERTICAL);// Apila las filas verticalmente

		// 1. Obtenemos la configuracion del campo <ASFILTER> de la coleccion.
		IXmlNode _ASFilter = p_Collection.getProperties().SelectSingleNode(
				"asfilter");
		if (_ASFilter == null)
			return;

		// 2. Se Obtiene la lista de campos FLD a mostrar
		IXmlNodeList _ASFilterList = _ASFilter.SelectNodes("field");

		// In portrait each row and each item is 90% of the screen width, for example 972 px on a
		// 1080 px screen; otherwise they wrap their content.
		int _fillParent = LinearLayout.LayoutParams.WRAP_CONTENT;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			_fillParent = (int) (0.9 * context.getResources()
					.getDisplayMetrics().widthPixels);
		}

		RelativeLayout _childLayout = null;
		// The same LayoutParams object is shared by every row added to this layout.
		LinearLayout.LayoutParams _LayoutParam = new LinearLayout.LayoutParams(
				_fillParent, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Crea un nuevo RelativeLayout para contener todos los elementos de la
		// fila
		_childLayout = new RelativeLayout(context);
		// The first row is added before the loop, so it exists even when there are no fields.
		this.addView(_childLayout, _LayoutParam);

		// Los ID de los controles se asignan a partir de 10000
		int _newid = 10000;

		int _screenOrientation = context.getResources().getConfiguration().orientation;

		// Ids run 10000, 10001 and so on, one per field index, so the id of the previous field is
		// always _newid - 1.
		for (int i = 0; i < _ASFilterList.count(); i++) {
			IXmlNode _ChildNode = _ASFilterList.get(i);
			LinearLayout _itemlayout = addNewNodeToFilter(_childLayout,
					p_Collection, _ChildNode, _newid);
			if (_itemlayout != null) {
				RelativeLayout.LayoutParams _RelativeLayoutParam = new RelativeLayout.LayoutParams(
						_fillParent, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The child count is for the current row only, so the first item of each new row
				// is aligned left and later items go right of the previous id. For example, 10001
				// is placed right of 10000.
				if (_childLayout.getChildCount() > 0) {
					_RelativeLayoutParam.addRule(RelativeLayout.RIGHT_OF,
							_newid - 1);
				} else {
					_RelativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}

				_childLayout.addView(_itemlayout, _RelativeLayoutParam);

			}

			// A new row is opened unless newline is exactly "false" and the screen is not
			// portrait, so in portrait every field gets its own row.
			if (!StringUtils.StringsAreEqual("false", _ChildNode.getAttrValue("newline"))
					|| _screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
				// Si la orientacion de la pantalla es en vertical, quiere
				// decir
				// que no queremos poner nada en la misma fila, entonces la
				// cerramos :-)

				// Crea un nuevo RelativeLayout para contener todos los
				// elementos
				// de la fila

				if (_ASFilterList.count() > i + 1) {
					// A row is only created when another field follows, which avoids an empty
					// trailing row.
					_childLayout = new RelativeLayout(context);
					this.addView(_childLayout, _LayoutParam);
				}
			}

			// Incremented even when no item was built, which keeps ids tied to field positions.
			_newid++;

		}

	}

	// Returns the LinearLayout in p_Parent whose tag is "##ITEM##" plus p_Tag, or inflates
	// p_LayoutResource and tags it that way. Callers fill a value only into an empty control, so a
	// reused item keeps its current text.
	private LinearLayout getItemLayout(ViewGroup p_Parent,
			int p_LayoutResource, String p_Tag) {
		// Extrae el itemlayuot desde el padre o lo crea si no existe

		StringBuilder _FullTag = new StringBuilder("##ITEM##");
		_FullTag.append(p_Tag);

		LinearLayout _ItemLayout = (LinearLayout) p_Parent
				.findViewWithTag(_FullTag.toString());

		if (_ItemLayout == null) {
			_ItemLayout = (LinearLayout) ViewGroup.inflate(getContext(),
					p_LayoutResource, null);
			_ItemLayout.setTag(_FullTag.toString());
		}

		return _ItemLayout;

	}

	// Resolves a filter value expression to a string. Date macros give the date in the device
	// locale format, "NAME(a,b)" is split and evaluated recursively, and any other text is
	// returned unchanged as a literal. Empty input gives null. For example, "##DATEADD(TODAY,7)##"
	// becomes name "DATEADD" with args "TODAY" and "7", which gives today plus seven days.
	@SuppressLint("SimpleDateFormat")
	private String EvaluateMacro(String p_MacroExp, String p_Control,
			String[] p_Args) throws Exception {

		if (TextUtils.isEmpty(p_MacroExp))
			return null;

		if (p_MacroExp.equals("FIRSTMONTHDAY")
				|| p_MacroExp.equals("##FIRSTMONTHDAY##")) {
			// Primer dia del mes actual
			Calendar _FirstDay = Calendar.getInstance();
			// Only the day changes, so the current time of day is kept before formatting.
			_FirstDay.set(Calendar.DAY_OF_MONTH, 1);
			return Utils.toDeviceLocaleDate(getApplicationContext(),
					_FirstDay.getTime());

		} else if (p_MacroExp.equals("FIRSTYEARDAY")
				|| p_MacroExp.equals("##FIRSTYEARDAY##")) {
			// Primer dia del año actual
			Calendar _FirstDay = Calendar.getInstance();
			_FirstDay.set(Calendar.DAY_OF_YEAR, 1);
			return Utils.toDeviceLocaleDate(getContext(), _FirstDay.getTime());
		}

		else if (p_MacroExp.equals("LASTMONTHDAY")
				|| p_MacroExp.equals("##LASTMONTHDAY##")) {
			// Ultimo dia del mes actual
			Calendar _LastDay = Calendar.getInstance();
			// getActualMaximum follows the month's length, for example 29 in a leap-year February
			// and 31 in March.
			_LastDay.set(Calendar.DAY_OF_MONTH,
					_LastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
			return Utils.toDeviceLocaleDate(getContext(), _LastDay.getTime());
		}

		else if (p_MacroExp.equals("TODAY") || p_MacroExp.equals("##TODAY##")) {
			// Fecha de hoy
			if (p_Control == null)
				return Utils.toDeviceLocaleDate(getApplicationContext(),
						Calendar.getInstance().getTime());
			else if (p_Control.equals("##FFVAL##"))
				return Utils.toDeviceLocaleDate(getApplicationContext(),
						Calendar.getInstance().getTime())
						+ " 00:00:00";
			else if (p_Control.equals("##FTVAL##"))
				return Utils.toDeviceLocaleDate(getApplicationContext(),
						Calendar.getInstance().getTime())
						+ " 23:59:59";
			else
				return Utils.toDeviceLocaleDate(getApplicationContext(),
						Calendar.getInstance().getTime());
		}

		else if (p_MacroExp.equals("NOW") || p_MacroExp.equals("##NOW##")) {

			// Fecha y hora actual
			return Utils.getDeviceLocaleCurrentDateTime(getApplicationContext());

		}

		else if ((p_MacroExp.equals("DATEADD") || p_MacroExp.equals("DATEDIFF"))) {

			// With any other argument count, the block is skipped and the method returns the macro
			// name itself.
			if (p_Args.length == 2) {

				// Each argument is evaluated again with null args, so it can be a date macro such
				// as TODAY or a plain literal such as "7". Arguments are not trimmed.
				String _BaseDate = EvaluateMacro(p_Args[0], p_Control, null);
				String _DaysOffset = EvaluateMacro(p_Args[1], p_Control, null);

				// The offset is counted in days. DATEDIFF uses the same offset with its sign
				// flipped. An offset that is not a whole number makes parseInt throw.
				int _IntOffset = Integer.parseInt(_DaysOffset);

				// The date macros above return the date in the device's format, so the base date is
				// parsed back with that format.
				Calendar c = Calendar.getInstance();
				// The base date is parsed with the same device-locale format used when it was
				// produced.
				c.setTime(Utils.getDateFromLocale(getApplicationContext(), _BaseDate));
				// For DATEDIFF with base day 10 and offset 3, the result is day 7 of the same
				// month.
				if (p_MacroExp.equals("DATEADD"))
					c.add(Calendar.DAY_OF_YEAR, _IntOffset);
				else
					c.add(Calendar.DAY_OF_YEAR, _IntOffset * -1);

				// Devuelve el start date
				return Utils.toDeviceLocaleDate(getApplicationContext(),
						c.getTime());
			}
		}

		else if (p_MacroExp.equals("CURRENT-USER")) {
			// Obtiene un dato del usuario logueado actualmente.
			return ((IXoneAndroidApp) getApplicationContext()).appData()
					.getUser().GetRawStringField(p_Args[0]);
		}

		else if (p_MacroExp.contains("(") && p_MacroExp.contains(")")) {
			// Separa el nombre de la macro y sus argumentos.
			int _tokenOpen = p_MacroExp.indexOf("(");
			// The first "(" and the first ")" are used, so any text after the closing parenthesis,
			// such as a trailing "##", is ignored.
			int _tokenClose = p_MacroExp.indexOf(")");
			// A leading "##" is removed from the name, which lets both "DATEADD(...)" and
			// "##DATEADD(...)##" reach the same branch.
			String _macroname = p_MacroExp.startsWith("##") ? p_MacroExp
					.substring(2, _tokenOpen) : p_MacroExp.substring(0,
					_tokenOpen);

			String[] _args = p_MacroExp
					.substring(_tokenOpen + 1, _tokenClose).split(",");
			return EvaluateMacro(_macroname, p_Control, _args);
		}

		// Text that matches no macro is passed through unchanged.
		return p_MacroExp;
	}

	// Fills a date template. Child 0 is the title, child 1 the date text, and child 2 the picker
	// button that opens the date dialog through onClick.
	private LinearLayout setDateItem(ViewGroup p_Parent, String p_ActualTag,
			String p_FLDTitle, int p_Width, Object o_FieldValue) {

		StringBuilder _FieldValue = null;
		if (o_FieldValue != null) {
			// The value is expected to be a String, which is what EvaluateMacro returns. An empty
			// string is treated as no value.
			String _Value = (String) o_FieldValue;// force
			if (_Value.length() > 0)
				_FieldValue = new StringBuilder(_Value);
		}

		int _Layout = R.layout.filterdatetemplate;
		LinearLayout _ItemLayout = getItemLayout(p_Parent, _Layout, p_ActualTag);

		TextView _TextView = null;
		_TextView = (TextView) _ItemLayout.getChildAt(0);
		// A width of 0 hides the title and also gives a minimum width of 0.
		if (p_Width == 0) {
			_TextView.setVisibility(View.GONE);
		} else {
			_TextView.setVisibility(View.VISIBLE);
			_TextView.setText(p_FLDTitle);
		}

		TextView _EditText = (TextView) _ItemLayout.getChildAt(1);
		// Only an empty text is filled, so a reused item keeps the date it already shows.
		if (StringUtils.IsEmptyString((String) _EditText.getText())) {
			if (_FieldValue == null)
				_EditText.setText(null);
			else
				_EditText.setText(_FieldValue.toString());
		}
		// The property name is kept in the tag, and onClick reads it back to know which property
		// the picker edits.
		_EditText.setTag(p_ActualTag);

		_EditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		Rect bounds = new Rect();
		// The minimum width is the pixel width of "M" times the width in characters. For example,
		// a 20 px "M" with width 12 gives 240 px.
		_EditText.getPaint().getTextBounds("M", 0, 1, bounds);
		_EditText.setMinWidth((bounds.right - bounds.left) * p_Width);

		ImageView _ImageView = (ImageView) _ItemLayout.getChildAt(2);
		_ImageView.setTag(p_ActualTag);
		_ImageView.setOnClickListener(this);
		_ImageView.setVisibility(View.VISIBLE);

		return _ItemLayout;
	}

	private LinearLayout setCheckBoxItem(ViewGroup p_Parent,
			String p_ActualTag, String p_FLDTitle, int p_Width,
			Object o_FieldValue) {

		// String.valueOf turns a null value into the text "null" before it is parsed, with false
		// as the default.
		boolean _FieldValue = StringUtils.ParseBoolValue(String.valueOf(o_FieldValue),
				false);

		int _Layout = R.layout.filtercheckboxtemplate;
		LinearLayout _ItemLayout = getItemLayout(p_Parent, _Layout, p_ActualTag);

		CheckBox _CheckBox = null;
		_CheckBox = (CheckBox) _ItemLayout.getChildAt(0);
		_CheckBox.setText(p_FLDTitle);
		_CheckBox.setChecked(_FieldValue);
		_CheckBox.setTag(p_ActualTag);

		// onCheckedChanged has no body, so toggling only changes the checkbox itself.
		_CheckBox.setOnCheckedChangeListener(this);

		Rect bounds = new Rect();
		_CheckBox.getPaint().getTextBounds("M", 0, 1, bounds);
		_CheckBox.setMinWidth((bounds.right - bounds.left) * p_Width);

		return _ItemLayout;
	}

	private LinearLayout setEditItem(ViewGroup p_Parent, String p_ActualTag,
			String p_FLDTitle, int p_Width, Object o_FieldValue) {

		// A null value stays null, so setText on an empty edit leaves it empty.
		String _FieldValue = (o_FieldValue != null ? String.valueOf(o_FieldValue)
				: null);

		int _Layout = R.layout.filterviewitems;
		LinearLayout _ItemLayout = getItemLayout(p_Parent, _Layout, p_ActualTag);

		TextView _TextView = null;
		_TextView = (TextView) _ItemLayout.getChildAt(0);
		if (p_Width == 0) {
			_TextView.setVisibility(View.GONE);
		} else {
			_TextView.setVisibility(View.VISIBLE);
			_TextView.setText(p_FLDTitle);
		}

		EditText _EditText = (EditText) _ItemLayout.getChildAt(1);

		// The initial value is written only while the edit is empty.
		if (StringUtils.IsEmptyString(Utils.getValueFromView(_EditText))) {
			_EditText.setText(_FieldValue);
		}
		_EditText.setTag(p_ActualTag);
		_EditText.setFocusable(true);
		_EditText.addTextChangedListener(new EditViewTextWatcher(_EditText,
				null));
		// CENTER_VERTICAL (0x10) AND FILL_HORIZONTAL (0x07) is 0, so the resulting gravity is LEFT
		// alone.
		_EditText.setGravity((Gravity.CENTER_VERTICAL & Gravity.FILL_HORIZONTAL)
				| Gravity.LEFT);
		Rect bounds = new Rect();
		_EditText.getPaint().getTextBounds("M", 0, 1, bounds);
		_EditText.setMinWidth((bounds.right - bounds.left) * p_Width);

		ImageButton _EditDelete = (ImageButton) _ItemLayout
				.findViewById(R.id.editdelete);
		ImageButton _EditUndo = (ImageButton) _ItemLayout
				.findViewById(R.id.editundo);

		// Templates without both delete and undo buttons skip this block.
		if (_EditDelete != null && _EditUndo != null) {
			_EditDelete.setTag(p_ActualTag);
			_EditUndo.setTag(p_ActualTag);

			// With no initial value, undo is shown; with a value, delete is shown.
			if (StringUtils.IsEmptyString(_FieldValue)) {
				_EditDelete.setVisibility(View.GONE);
				_EditUndo.setVisibility(View.VISIBLE);
			} else {
				_EditDelete.setVisibility(View.VISIBLE);
				_EditUndo.setVisibility(View.GONE);
			}

			_EditDelete.setOnClickListener(this);
			_EditUndo.setOnClickListener(this);
		}

		return _ItemLayout;
	}

	// Fills the combo template. The text is disabled for typing, its tag holds the property name,
	// and the button's tag holds the drop collection name.
	private LinearLayout setEditInlineItem(ViewGroup p_Parent,
			String p_ActualTag, String p_FLDTitle, int p_Width,
			Object o_FieldValue, String p_DropColl) {

		int _Layout = R.layout.filtercombotemplate;
		LinearLayout _ItemLayout = getItemLayout(p_Parent, _Layout, p_ActualTag);

		TextView _TextView = null;
		_TextView = (TextView) Utils.getViewFirstID(_ItemLayout,
				R.id.editcombolabel);
		// The label and the text view must both exist; a missing one throws, and the exception
		// reaches the constructor's caller.
		if (_TextView != null) {
			if (p_Width == 0) {
				_TextView.setVisibility(View.GONE);
			} else {
				_TextView.setVisibility(View.VISIBLE);
				_TextView.setText(p_FLDTitle);
			}
		} else
			throw new NullPointerException("Error, cannot obtain combo label view");

		String _FieldValue = (o_FieldValue != null ? String.valueOf(o_FieldValue)
				: null);

		EditText _EditText = (EditText) Utils.getViewFirstID(_ItemLayout,
				R.id.editcombotext);
		CharSequence _LastField = Utils.getValueFromView(_EditText);
		if (_EditText != null) {

			if (StringUtils.IsEmptyString(_LastField))
				_EditText.setText(_FieldValue);

			// The value cannot be typed; it is set from the dialog that onClick opens for the
			// combo button.
			_EditText.setEnabled(false);
			_EditText.setFocusableInTouchMode(true);
			_EditText.setTag(p_ActualTag);
			_EditText.setFocusable(true);
		} else
			throw new NullPointerException("Error, cannot obtain combo text view");

		ImageView _EditButton = (ImageView) Utils.getViewFirstID(_ItemLayout,
				R.id.editcombobutton);

		if (_EditButton != null) {
			// The button is tagged with the dropcoll value, not the property name; onClick takes
			// the property from the text view's tag.
			_EditButton.setTag(p_DropColl);
			_EditButton.setVisibility(View.VISIBLE);
			_EditButton.setOnClickListener(this);
		}

		return _ItemLayout;
	}

	// Returns null when the collection or node is missing or the name attribute is empty, and
	// throws LayoutException when fldname is empty. Otherwise it returns the item with its id set
	// to p_newID.
	private LinearLayout addNewNodeToFilter(RelativeLayout p_Parent,
			IXoneCollection p_Collection, IXmlNode p_ASFilterNode, int p_newID)
			throws Exception {

		if (p_Collection == null || p_ASFilterNode == null)
			return null;

		String propName = p_ASFilterNode.getAttrValue("name");

		if (StringUtils.IsEmptyString(propName))
			return null;

		String fld = p_ASFilterNode.getAttrValue("fldname");

		if (TextUtils.isEmpty(fld))
			throw LayoutException.newInstance("Empty fldname attribute for ASFilter property "
					+ propName);

		// The width is counted in characters; a width attribute that isn't an integer keeps 12.
		int _FLDWidth = 12;// En num. de caracteres
		try {
			_FLDWidth = Integer.parseInt(p_ASFilterNode.getAttrValue("width"));
		} catch (NumberFormatException e) {
			// Sin ancho valido se mantiene el valor por defecto
		}

		// The title comes from the node's text, then the field's "title" property, then the
		// property name.
		String _FLDTitle = p_ASFilterNode.getText();

		if (StringUtils.IsEmptyString(_FLDTitle))
			_FLDTitle = p_Collection.FieldPropertyValue(fld, "title");

		if (StringUtils.IsEmptyString(_FLDTitle))
			_FLDTitle = propName;

		// The value attribute goes through the macro evaluator, so "TODAY" becomes a formatted
		// date and a plain literal stays as it is.
		Object o_value = EvaluateMacro(p_ASFilterNode.getAttrValue("value"),
				null, null);
		String _Type = p_Collection.FieldPropertyValue(fld, "type");

		// A field with no type is treated as "T", which falls through to a plain edit.
		if (StringUtils.IsEmptyString(_Type))
			_Type = "T";

		LinearLayout _ItemLayout = null;

		// The checks run in order, so an "NC" field becomes a checkbox even when it has dropcoll,
		// and dropcoll wins over a date type.
		if ("NC".equals(_Type)) {
			// Control tipo checbox
			_ItemLayout = setCheckBoxItem(p_Parent, propName, _FLDTitle,
					_FLDWidth, o_value);

		} else if (!TextUtils.isEmpty(p_ASFilterNode.getAttrValue("dropcoll"))) {
			// Control tipo Drop
			_ItemLayout = setEditInlineItem(p_Parent, propName, _FLDTitle,
					_FLDWidth, o_value, p_ASFilterNode.getAttrValue("dropcoll"));
		} else if (_Type.startsWith("D")) {
			// Date INLINE control

			_ItemLayout = setDateItem(p_Parent, propName, _FLDTitle, _FLDWidth,
					o_value);
		} else {
			// Si no contiene ningun attr en particular, entonces es un edit
			// estandar

			_ItemLayout = setEditItem(p_Parent, propName, _FLDTitle, _FLDWidth,
					o_value);
		}

		// The id must be set here because the constructor's RIGHT_OF rules refer to items by these
		// ids.
		if (_ItemLayout != null)
			_ItemLayout.setId(p_newID);

		return _ItemLayout;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// TODO: para implementar algo de logica, en caso de que sea necesario
	}

	// Handles the delete, date and combo buttons; undo clicks fall through and change nothing.
	@Override
	public void onClick(View v) {
		View target = null, targetText = null, rowView = null;
		String propName = null;
		ImageButton _imgUndo;

		try {
			if (!(v.getId() == R.id.editundo)) {
				if (v.getId() == R.id.editdelete) {
					rowView = v;
					targetText = Utils.getViewFirstID(rowView, R.id.edittext);

					if (targetText == null)
						return;

					// The edit's tag holds the property name; without one, the click is ignored.
					propName = (String) targetText.getTag();

					if (StringUtils.IsEmptyString(propName))
						return;

					((EditText) targetText).setText(null);

					// Ahora pasamos el UNDO BTN en su forma original
					_imgUndo = (ImageButton) Utils.getViewFirstID(rowView,
							R.id.editundo);

					if (_imgUndo != null) {
						_imgUndo.setBackgroundResource(R.drawable.undo_icon);
						// After clearing, delete is hidden and undo shown, matching what
						// setEditItem shows for an empty value.
						v.setVisibility(View.GONE);
						_imgUndo.setVisibility(View.VISIBLE);
					} else
						throw new NullPointerException("Cannot obtain undo button view");

				} else if (v.getId() == R.id.editdatebutton) {
					target = Utils.getViewFirstID(v, R.id.editdatetext);

					if (target == null)
						throw new NullPointerException(
								"Cannot obtain date text view");

					propName = (String) target.getTag();

					if (StringUtils.IsEmptyString(propName))
						return;

					// TODO: chequear que el propName sea distinto a la
					// propiedad seleccionada actual, ya que sino sigue mostrado
					// la ultima fecha ingresada.

					getActivity().setPropSelected(propName);
					// The property and the target view are stored on the activity before the
					// dialog opens, so the activity can write the picked value back into this
					// view.
					getActivity().setSelectedView(target);// Esta view se
															// utilizara para
															// consultar al
															// terminar el
															// picker.
					getActivity().showDialog(2000);

				} else if (v.getId() == R.id.editcombobutton) {
					target = Utils.getViewFirstID(v, R.id.editcombotext);
					if (target == null)
						throw new NullPointerException(
								"Cannot obtain combo text view");

					propName = (String) target.getTag();

					if (StringUtils.IsEmptyString(propName))
						return;

					getActivity().setPropSelected(propName);
					getActivity().setSelectedView(target);
					// Same handoff as the date button, but it opens dialog 2002 for the combo
					// text.
					getActivity().showDialog(2002);

				}
			}
		} catch (Exception e) {
			// Any failure while handling a click is passed to the activity rather than thrown.
			handleError(e);
		}

	}

	// Casts the context, so using this view outside a MainListCollectionActivity throws
	// ClassCastException here.
	public MainListCollectionActivity getActivity() {
		return (MainListCollectionActivity) getContext();
	}

	public android.content.Context getApplicationContext() {
		return this.getContext().getApplicationContext();
	}

	// Reports through the activity when one is returned, and otherwise prints the stack trace.
	private void handleError(Exception e) {
		MainListCollectionActivity _Activity = getActivity();
		if (_Activity != null)
			_Activity.handleError(e);
		else
			e.printStackTrace();
	}

}

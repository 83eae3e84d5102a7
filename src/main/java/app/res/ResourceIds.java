/*
 * Holds integer resource identifiers as compile-time constants, grouped by resource kind into
 * nested classes, plus attribute-ID arrays in StyleableIds with index constants that name
 * positions in them. All values are literals, so nothing here computes or checks them. A changed
 * identifier must be edited everywhere it appears, because several AttrIds values are repeated
 * inside the arrays rather than referenced.
 */
package app.res;

public final class ResourceIds {
	/**
	 * attrAlpha through attrGravity run consecutively, and each of them reappears as a literal in
	 * ATTRS_LAYOUT. attrTint, attrRadius, attrStroke, attrShadow and attrElevation reappear in
	 * ATTRS_TEXT, and attrBackground appears in ATTRS_ACTION.
	 */
	public static final class AttrIds {
		public static final int attrBackground = 2130903088;
		public static final int attrTint = 2130903449;
		public static final int attrAlpha = 2130903451;
		public static final int attrWidth = 2130903452;
		public static final int attrHeight = 2130903453;
		public static final int attrPadding = 2130903454;
		public static final int attrMargin = 2130903455;
		public static final int attrGravity = 2130903456;
		public static final int attrRadius = 2130903458;
		public static final int attrStroke = 2130903459;
		public static final int attrShadow = 2130903460;
		public static final int attrElevation = 2130904058;
	}

	public static final class StringIds {
		public static final int STRING_A = 2131034319;
		public static final int STRING_B = 2131034320;
		public static final int STRING_C = 2131034335;
		public static final int STRING_D = 2131034340;
	}

	/**
	 * COLOR_A to COLOR_G and COLOR_H to COLOR_V form two runs of consecutive values.
	 */
	public static final class ColorIds {
		public static final int COLOR_A = 2131099735;
		public static final int COLOR_B = 2131099736;
		public static final int COLOR_C = 2131099737;
		public static final int COLOR_D = 2131099738;
		public static final int COLOR_E = 2131099739;
		public static final int COLOR_F = 2131099740;
		public static final int COLOR_G = 2131099741;
		public static final int COLOR_H = 2131100035;
		public static final int COLOR_I = 2131100036;
		public static final int COLOR_J = 2131100037;
		public static final int COLOR_K = 2131100038;
		public static final int COLOR_L = 2131100039;
		public static final int COLOR_M = 2131100040;
		public static final int COLOR_N = 2131100041;
		public static final int COLOR_O = 2131100042;
		public static final int COLOR_P = 2131100043;
		public static final int COLOR_Q = 2131100044;
		public static final int COLOR_R = 2131100045;
		public static final int COLOR_S = 2131100046;
		public static final int COLOR_T = 2131100047;
		public static final int COLOR_U = 2131100048;
		public static final int COLOR_V = 2131100049;
	}

	/**
	 * DIMEN_A to DIMEN_L are twelve consecutive values.
	 */
	public static final class DimenIds {
		public static final int DIMEN_A = 2131165341;
		public static final int DIMEN_B = 2131165342;
		public static final int DIMEN_C = 2131165343;
		public static final int DIMEN_D = 2131165344;
		public static final int DIMEN_E = 2131165345;
		public static final int DIMEN_F = 2131165346;
		public static final int DIMEN_G = 2131165347;
		public static final int DIMEN_H = 2131165348;
		public static final int DIMEN_I = 2131165349;
		public static final int DIMEN_J = 2131165350;
		public static final int DIMEN_K = 2131165351;
		public static final int DIMEN_L = 2131165352;
	}

	/**
	 * Declaration order is not numeric order: DRAWABLE_UPPER_A and DRAWABLE_UPPER_B are listed
	 * first but hold the largest values, and the lettered entries skip values between them.
	 */
	public static final class DrawableIds {
		public static final int DRAWABLE_UPPER_A = 2131231242;
		public static final int DRAWABLE_UPPER_B = 2131231243;
		public static final int DRAWABLE_A = 2131230778;
		public static final int DRAWABLE_B = 2131230780;
		public static final int DRAWABLE_C = 2131230781;
		public static final int DRAWABLE_D = 2131230787;
		public static final int DRAWABLE_E = 2131230789;
		public static final int DRAWABLE_F = 2131230803;
		public static final int DRAWABLE_G = 2131230823;
		public static final int DRAWABLE_H = 2131230851;
		public static final int DRAWABLE_I = 2131230928;
		public static final int DRAWABLE_J = 2131230947;
		public static final int DRAWABLE_K = 2131230949;
		public static final int DRAWABLE_L = 2131230964;
		public static final int DRAWABLE_M = 2131230967;
		public static final int DRAWABLE_N = 2131230991;
		public static final int DRAWABLE_O = 2131230992;
		public static final int DRAWABLE_P = 2131231064;
		public static final int DRAWABLE_Q = 2131231066;
		public static final int DRAWABLE_R = 2131231067;
		public static final int DRAWABLE_S = 2131231068;
		public static final int DRAWABLE_T = 2131231132;
		public static final int DRAWABLE_U = 2131231133;
		public static final int DRAWABLE_V = 2131231213;
		public static final int DRAWABLE_W = 2131231214;
		public static final int DRAWABLE_X = 2131231215;
		public static final int DRAWABLE_Y = 2131231221;
		public static final int DRAWABLE_Z = 2131231222;
	}

	public static final class ViewIds {
		public static final int VIEW_A = 2131296283;
	}

	public static final class LayoutIds {
		public static final int LAYOUT_A = 2131427428;
		public static final int LAYOUT_B = 2131427429;
		public static final int LAYOUT_C = 2131427430;
		public static final int LAYOUT_D = 2131427431;
		public static final int LAYOUT_E = 2131427432;
		public static final int LAYOUT_F = 2131427433;
	}

	public static final class RawIds {
		public static final int RAW_A = 2131755198;
	}

	public static final class StyleIds {
		public static final int STYLE_A = 2131820934;
		public static final int STYLE_B = 2131820935;
		public static final int STYLE_C = 2131820936;
		public static final int STYLE_D = 2131820937;
		public static final int STYLE_E = 2131820938;
		public static final int STYLE_F = 2131821169;
		public static final int STYLE_G = 2131821170;
	}

	/**
	 * Index constants come in groups by prefix, each counting up from 0, and each group's size
	 * equals the length of one array below: ITEM 12 and ATTRS_VIEW, IMAGE 2 and ATTRS_IMAGE,
	 * ACTION 5 and ATTRS_ACTION, LAYOUT 7 and ATTRS_LAYOUT, TEXT 10 and ATTRS_TEXT. Adding or
	 * removing an array entry shifts the positions after it, so the matching indexes must be
	 * renumbered along with it.
	 */
	public static final class StyleableIds {
		public static final int ITEM_A = 0;
		public static final int ITEM_B = 1;
		public static final int ITEM_C = 2;
		public static final int ITEM_D = 3;
		public static final int ITEM_E = 4;
		public static final int ITEM_F = 5;
		public static final int ITEM_G = 6;
		public static final int ITEM_H = 7;
		public static final int ITEM_I = 8;
		public static final int ITEM_J = 9;
		public static final int ITEM_K = 10;
		public static final int ITEM_L = 11;
		public static final int IMAGE_N = 0;
		public static final int IMAGE_O = 1;
		public static final int ACTION_B = 0;
		public static final int ACTION_C = 1;
		public static final int ACTION_D = 2;
		public static final int ACTION_E = 3;
		public static final int ACTION_F = 4;
		public static final int LAYOUT_H = 0;
		public static final int LAYOUT_I = 1;
		public static final int LAYOUT_J = 2;
		public static final int LAYOUT_K = 3;
		public static final int LAYOUT_L = 4;
		public static final int LAYOUT_M = 5;
		public static final int LAYOUT_N = 6;
		public static final int TEXT_P = 0;
		public static final int TEXT_Q = 1;
		public static final int TEXT_R = 2;
		public static final int TEXT_S = 3;
		public static final int TEXT_T = 4;
		public static final int TEXT_U = 5;
		public static final int TEXT_V = 6;
		public static final int TEXT_W = 7;
		public static final int TEXT_X = 8;
		public static final int TEXT_Y = 9;

		/**
		 * Entries are in ascending numeric order, as in every array here. Position 3 holds the
		 * attrBackground value, so ACTION_E (3) selects it; the first entry also opens
		 * ATTRS_IMAGE.
		 */
		public static final int[] ATTRS_ACTION = {
			16843173,
			16843551,
			16844359,
			2130903088,
			2130903546
		};

		/**
		 * The first six entries equal attrAlpha through attrGravity in order, so LAYOUT_H (0)
		 * selects attrAlpha's value and LAYOUT_M (5) selects attrGravity's; the seventh,
		 * 2130903457, has no AttrIds constant.
		 */
		public static final int[] ATTRS_LAYOUT = {
			2130903451,
			2130903452,
			2130903453,
			2130903454,
			2130903455,
			2130903456,
			2130903457
		};

		/**
		 * Positions 5 to 9 hold attrTint, attrRadius, attrStroke, attrShadow and attrElevation, so
		 * TEXT_U (5) selects attrTint's value and TEXT_Y (9) selects attrElevation's.
		 */
		public static final int[] ATTRS_TEXT = {
			16844082,
			16844083,
			16844095,
			16844143,
			16844144,
			2130903449,
			2130903458,
			2130903459,
			2130903460,
			2130904058
		};

		/**
		 * Twelve ascending entries, sized to match ITEM_A (0) through ITEM_L (11).
		 */
		public static final int[] ATTRS_VIEW = {
			16843165,
			16843166,
			16843169,
			16843170,
			16843171,
			16843172,
			16843265,
			16843275,
			16844048,
			16844049,
			16844050,
			16844051
		};

		/**
		 * IMAGE_N (0) selects the entry shared with the first position of ATTRS_ACTION, and
		 * IMAGE_O (1) selects the second entry.
		 */
		public static final int[] ATTRS_IMAGE = {
			16843173,
			16844052
		};
	}
}

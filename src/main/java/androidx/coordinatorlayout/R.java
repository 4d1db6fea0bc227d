package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int coordinatorLayoutStyle = 2130903345;

    public static int keylines = 2130903618;

    public static int layout_anchor = 2130903630;

    public static int layout_anchorGravity = 2130903631;

    public static int layout_behavior = 2130903632;

    public static int layout_dodgeInsetEdges = 2130903677;

    public static int layout_insetEdge = 2130903686;

    public static int layout_keyline = 2130903687;

    public static int statusBarBackground = 2130903987;
  }

  public static final class id {
    private id() {}

    public static int bottom = 2131230827;

    public static int end = 2131230894;

    public static int left = 2131230948;

    public static int none = 2131231024;

    public static int right = 2131231069;

    public static int start = 2131231121;

    public static int top = 2131231167;
  }

  public static final class style {
    private style() {}

    public static int Widget_Support_CoordinatorLayout = 2131690607;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] CoordinatorLayout = {2130903618, 2130903987};

    public static int[] CoordinatorLayout_Layout = {
      16842931,
      2130903630,
      2130903631,
      2130903632,
      2130903677,
      2130903686,
      2130903687
    };

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int CoordinatorLayout_statusBarBackground = 1;
  }
}

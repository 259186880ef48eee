package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 0x7f040117;
    public static int keylines = 0x7f04021e;
    public static int layout_anchor = 0x7f040229;
    public static int layout_anchorGravity = 0x7f04022a;
    public static int layout_behavior = 0x7f04022b;
    public static int layout_dodgeInsetEdges = 0x7f040258;
    public static int layout_insetEdge = 0x7f040261;
    public static int layout_keyline = 0x7f040262;
    public static int statusBarBackground = 0x7f0403a5;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 0x7f0a0068;
    public static int end = 0x7f0a00b6;
    public static int left = 0x7f0a0137;
    public static int none = 0x7f0a0183;
    public static int right = 0x7f0a01ab;
    public static int start = 0x7f0a01ee;
    public static int top = 0x7f0a0227;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 0x7f130461;

    private style() {}
  }

  public static final class styleable {
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#layout_gravity}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     *
     * @attr name android:layout_gravity
     */
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_anchor}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     *
     * @attr name androidx.coordinatorlayout:layout_anchor
     */
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    /**
     * <p>This symbol is the offset where the
     * {@link androidx.coordinatorlayout.R.attr#layout_anchorGravity}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     *
     * @attr name androidx.coordinatorlayout:layout_anchorGravity
     */
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_behavior}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     *
     * @attr name androidx.coordinatorlayout:layout_behavior
     */
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    /**
     * <p>This symbol is the offset where the
     * {@link androidx.coordinatorlayout.R.attr#layout_dodgeInsetEdges}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     *
     * @attr name androidx.coordinatorlayout:layout_dodgeInsetEdges
     */
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_insetEdge}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     *
     * @attr name androidx.coordinatorlayout:layout_insetEdge
     */
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_keyline}
     * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
     *
     * @attr name androidx.coordinatorlayout:layout_keyline
     */
    public static int CoordinatorLayout_Layout_layout_keyline = 6;
    /**
     * Attributes that can be assigned to a View in order to be laid out by
     * a CoordinatorLayout as either a child or a decor view of the layout.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_android_layout_gravity android:layout_gravity}</code></td><td>Standard gravity constant that a child supplies to its parent.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_anchor androidx.coordinatorlayout:layout_anchor}</code></td><td>The id of an anchor view that this view should position relative to.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_anchorGravity androidx.coordinatorlayout:layout_anchorGravity}</code></td><td>Standard gravity constant indicating which direction this view should "anchor" to its <code>anchor</code>.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_behavior androidx.coordinatorlayout:layout_behavior}</code></td><td>A {@link CoordinatorLayout.Behavior} to use for this child view.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_dodgeInsetEdges androidx.coordinatorlayout:layout_dodgeInsetEdges}</code></td><td>Standard gravity constant indicating which edge of an inset this view should dodge.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_insetEdge androidx.coordinatorlayout:layout_insetEdge}</code></td><td>Standard gravity constant indicating which edge this view should align with the coordinator's inset.</td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_Layout_layout_keyline androidx.coordinatorlayout:layout_keyline}</code></td><td>The index of a <code>keyline</code> that this view should align relative to.</td></tr>
     * </table>
     * @see #CoordinatorLayout_Layout_android_layout_gravity
     * @see #CoordinatorLayout_Layout_layout_anchor
     * @see #CoordinatorLayout_Layout_layout_anchorGravity
     * @see #CoordinatorLayout_Layout_layout_behavior
     * @see #CoordinatorLayout_Layout_layout_dodgeInsetEdges
     * @see #CoordinatorLayout_Layout_layout_insetEdge
     * @see #CoordinatorLayout_Layout_layout_keyline
     */
    public static int[] CoordinatorLayout_Layout = {
      0x010100b3, 0x7f040229, 0x7f04022a, 0x7f04022b,
      0x7f040258, 0x7f040261, 0x7f040262
    };
    /**
     * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#keylines}
     * attribute's value can be found in the {@link #CoordinatorLayout} array.
     *
     * @attr name androidx.coordinatorlayout:keylines
     */
    public static int CoordinatorLayout_keylines = 0;
    /**
     * <p>This symbol is the offset where the
     * {@link androidx.coordinatorlayout.R.attr#statusBarBackground}
     * attribute's value can be found in the {@link #CoordinatorLayout} array.
     *
     * @attr name androidx.coordinatorlayout:statusBarBackground
     */
    public static int CoordinatorLayout_statusBarBackground = 1;
    /**
     * Attributes that can be assigned to a CoordinatorLayout.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #CoordinatorLayout_keylines androidx.coordinatorlayout:keylines}</code></td><td></td></tr>
     * <tr><td><code>{@link #CoordinatorLayout_statusBarBackground androidx.coordinatorlayout:statusBarBackground}</code></td><td></td></tr>
     * </table>
     * @see #CoordinatorLayout_keylines
     * @see #CoordinatorLayout_statusBarBackground
     */
    public static int[] CoordinatorLayout = {
      0x7f04021e, 0x7f0403a5
    };

    private styleable() {}
  }
}

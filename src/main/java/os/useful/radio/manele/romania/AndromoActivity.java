package os.useful.radio.manele.romania;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import os.useful.radio.manele.romania.databinding.CardItemBinding;
import os.useful.radio.manele.romania.databinding.PlayerDrawerBinding;

/**
 * Base of the app's screens: sets the subclass's content (a layout mapped by PlayerDrawerBinding),
 * the toolbar from the app_bar stub, and the drawer listing the app's sections
 * (getParentClassNamesArray, titles from ActivityTitles).
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether another section can be reached from a screen. */
    static class ParentChecker {
        /** With "material" navigation (the drawer), true when the screen lists a section besides itself. */
        boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // Only the drawer leads to another section, so any other style reports none.
            if (!"material".equals(navigationStyle)) {
                return false;
            }
            String self = activity.getClass().getName();
            // One listed section other than this screen is enough. An empty list gives false.
            for (String name : activity.getParentClassNamesArray()) {
                // Listed names are relative to the package, so they are qualified before being
                // compared with this class.
                if (!self.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    private PlayerDrawerBinding binding;
    private Toolbar toolbar;

    /** Sets the layout; it must be one PlayerDrawerBinding maps. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names, relative to the package, of the sections the drawer lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the screen is built with the toolbar theme's colours, -1 for a colour that is unknown. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int foregroundColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The binding wraps the root view set just above, so setContentView must run first.
        binding = new PlayerDrawerBinding(null, ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        if (isToolbarEnabled()) {
            // A ViewStub can be inflated only once, and its layout must be a Toolbar.
            toolbar = (Toolbar) ((ViewStub) findViewById(R.id.app_bar)).inflate();
            setActionBar(toolbar);
            if (isParentReachable()) {
                toolbar.setNavigationIcon(R.drawable.ic_menu);
                toolbar.setNavigationContentDescription(R.string.open_sections);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        binding.drawerLayout.openDrawer(Gravity.START);
                    }
                });
            }
        }
        // The drawer_sections layout must exist in the content set by the subclass.
        addSectionCards();
    }

    /** Runs after the subclass's onCreate, so its controls exist when the swatch is handed over. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ThemeAttrs.Colors colors = toolbarColors();
        if (colors != null) {
            onToolbarSwatchReady(colors.primary, ThemeAttrs.getForegroundColor(colors));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    /** Colours of the theme the toolbar_theme attribute names, null without one. */
    private ThemeAttrs.Colors toolbarColors() {
        int themeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        // A resource id of 0 is treated as no toolbar theme.
        return themeResId != 0 ? ThemeAttrs.getThemeColors(this, themeResId) : null;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** The base adds no items of its own; true shows the menu. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Ads are not rebuilt, so the base has no delayed ad to load. */
    public void onDelayedAdLoad() {
    }

    /** Nothing is carried over a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    private void addSectionCards() {
        LinearLayout sections = (LinearLayout) findViewById(R.id.drawer_sections);
        String[] classNames = getParentClassNamesArray();
        // Cards show the icon on the toolbar theme's accent (swatch 1 of the scheme).
        ThemeAttrs.Colors colors = toolbarColors();
        // Without a toolbar theme, the swatch is grey and the cards are light grey.
        int primary = colors != null ? colors.primary : Color.GRAY;
        int cardColor = colors != null ? ThemeAttrs.getAccentColor(colors, primary) : Color.LTGRAY;
        ItemViewModel.ColorScheme scheme = new ItemViewModel.ColorScheme(new ColorSwatch(primary), new ColorSwatch(cardColor));
        ItemViewModel.OnItemClickListener clickListener = new ItemViewModel.OnItemClickListener() {
            @Override
            public void onItemClick(View view, ListItem item) {
                openSection(item);
            }
        };
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < classNames.length; i++) {
            // The title is looked up by position, so the titles array and getParentClassNamesArray
            // must list sections in the same order.
            String title = ActivityTitles.getTitle(this, i);
            // The card takes its layout params from sections but is attached explicitly below.
            View card = inflater.inflate(R.layout.card_item, sections, false);
            CardItemBinding cardBinding = new CardItemBinding(null, card);
            // Variable ids of CardItemBinding: 9 view model, 11 label, 49 item.
            cardBinding.setVariable(9, new ItemViewModel(title, new ItemViewModel.Icon(R.drawable.ic_section), cardColor, scheme, clickListener));
            cardBinding.setVariable(11, title);
            cardBinding.setVariable(49, new ListItem(classNames[i], title));
            sections.addView(card);
        }
    }

    /** Closes the drawer, then opens the section: any class but this screen gets its runIntent(Context) called. */
    private void openSection(ListItem item) {
        // The drawer closes even when the chosen section is this screen or fails to open.
        binding.drawerLayout.closeDrawer(Gravity.START);
        try {
            Class<?> section = Class.forName(getPackageName() + "." + item.className);
            // Choosing the current screen only closes the drawer.
            if (section != getClass()) {
                // The section needs an accessible no-argument constructor and a public
                // runIntent(Context).
                section.getMethod("runIntent", Context.class).invoke(section.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Every reflection failure, an exception thrown inside runIntent included, is rethrown
            // unchecked.
            throw new IllegalStateException("Cannot open section " + item.className, e);
        }
    }
}

/*
 * Builds the mod manager screen. rebuildRows turns the fallback's mod graph and the switch
 * service's states into Row snapshots. applyFilter narrows them by search text and tab into rows,
 * which drive drawing, clicks and keys. A toggle goes through requestToggle, which can show an
 * error, server-warning or confirm dialog before apply passes it to the service and rebuilds. The
 * dialog and the profiles panel are modal layers: draw hides the mouse from everything under them,
 * and the input handlers route events to them first. Hit rects are recomputed from width and
 * height or recorded while drawing, so clicks always test what was last drawn.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.ProfileResult;
import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.client.ClientCompat;
import dev.lanvozo.client.Keys;
import dev.lanvozo.client.mc.Gfx;
import dev.lanvozo.client.mc.McScreen;
import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.graph.ModGraph;
import dev.lanvozo.core.graph.ModInfo;
import dev.lanvozo.core.graph.SwitchPlanner;
import dev.lanvozo.core.live.LiveSwitcher;
import dev.lanvozo.core.live.SwitchMemory;
import dev.lanvozo.core.modrinth.OpenUrl;
import dev.lanvozo.core.profile.ProfileStore;
import dev.lanvozo.fallback.RestartFallback;

import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * The mod manager: a searchable list of mods with tabs for all, on, off and
 * pending, a details panel, saved profiles and drag-and-drop install. Each
 * row says whether switching it works live or needs a restart.
 */
public final class LanvoZoScreen extends McScreen {

    /**
     * Opened through OpenUrl by the footer button that init builds; nothing else in the screen
     * reads it.
     */
    public static final String DISCORD_INVITE = "https://chat.example/invite";

    /** Replaces stopping the game from the quit button when set. */
    public static volatile Runnable quitOverride;

    /** Layout constants in screen pixels. */
    private static final int HEADER = 30;
    /**
     * The toolbar row holds the search box, the tab chips and the libraries toggle; every toolbar
     * rect uses this y and TOOLBAR_H.
     */
    private static final int TOOLBAR_Y = 35;
    private static final int TOOLBAR_H = 18;
    /**
     * 35 + 18 + 6 = 59: the list and details panel start 6 px below the toolbar, and listTop
     * returns this.
     */
    private static final int CONTENT_TOP = TOOLBAR_Y + TOOLBAR_H + 6;
    private static final int FOOTER = 28;
    private static final int PENDING_BAR = 16;
    private static final int ROW_H = 26;
    private static final int ROW_GAP = 3;
    /**
     * 26 + 3 = 29 px from one row top to the next. rowY multiplies by it, mouse-wheel scrolling
     * moves by it, and maxScroll subtracts one trailing ROW_GAP because the last row has no gap
     * below it.
     */
    private static final int PITCH = ROW_H + ROW_GAP;
    private static final int MARGIN = 8;
    /**
     * Five seconds in nanoseconds, compared against System.nanoTime differences; drawToast clears
     * the toast once its age passes this and fades it out over the last 400 ms.
     */
    private static final long TOAST_NANOS = 5_000_000_000L;

    /**
     * Shown again by onClose; it is never touched otherwise.
     */
    private final Screen parent;

    // ---- state ----
    private EditBox search;
    private StyledButton doneButton;
    private StyledButton actionButton;
    private StyledButton settingsButton;
    private StyledButton optionsButton;
    private StyledButton modrinthButton;
    private StyledButton discordButton;

    /**
     * Each of the six service states matches ALL and exactly one other tab: LOCKED counts as on
     * and OFF_LIVE counts as off. So the chip counts for ON, OFF and PENDING add up to the ALL
     * count.
     */
    private enum Tab {
        ALL, ON, OFF, PENDING;

        boolean matches(ModSwitchService.State s) {
            return switch (this) {
                case ALL -> true;
                case ON -> s == ModSwitchService.State.ON || s == ModSwitchService.State.LOCKED;
                case OFF -> s == ModSwitchService.State.OFF || s == ModSwitchService.State.OFF_LIVE;
                case PENDING ->
                        s == ModSwitchService.State.PENDING_OFF || s == ModSwitchService.State.PENDING_ON;
            };
        }
    }

    /**
     * Public because toggleBounds, profileApplyBounds and toastUndoBounds hand it to tests. The
     * centres use integer division, so a rect at x 10 with width 25 has centerX 22.
     */
    public record Rect(int x, int y, int width, int height) {
        public int centerX() {
            return x + width / 2;
        }

        public int centerY() {
            return y + height / 2;
        }

        boolean contains(double mx, double my) {
            return Ui.inside(mx, my, x, y, width, height);
        }
    }

    /**
     * The raw search text; applyFilter and drawList trim and lowercase it when they use it, and
     * init puts it back into a new search box after a resize.
     */
    private String query = "";
    private Tab tab = Tab.ALL;
    private boolean showLibraries;
    private String selectedId;
    /**
     * Pixel offset of the list, kept within 0 to maxScroll() by clampScroll; rowY subtracts its
     * rounded value from every row.
     */
    private double scroll;

    /**
     * allRows holds every row left after the library filter. rows is the subset that passes the
     * text and tab filters; only rows is drawn, clicked and navigated by keys.
     */
    private List<Row> allRows = List.of();
    private List<Row> rows = List.of();
    /**
     * How many text-matching rows each tab would show. applyFilter rebuilds it, and the tab chips
     * and the pending-tab highlight read it.
     */
    private final Map<Tab, Integer> counts = new EnumMap<>(Tab.class);

    /** Per-row animation state, keyed by mod id, from 0 to 1. */
    private final Map<String, Float> knobs = new HashMap<>();
    /**
     * Hover highlight per mod id, eased toward 1 while the mouse is on the card and toward 0
     * otherwise. Like knobs, it keeps entries for mods no longer shown.
     */
    private final Map<String, Float> hovers = new HashMap<>();
    /**
     * nanoTime of the previous draw call, used for the frame delta; 0 means no frame yet, and draw
     * then uses a delta of 1 s so animations start settled.
     */
    private long lastFrame;
    /**
     * Set only on the first init, so a resize, which calls init again, does not replay the row
     * entrance animation.
     */
    private long openedAt;
    /**
     * Counts ticks so the refresh check in tick runs on every tenth one only.
     */
    private int ticks;
    /**
     * True when any switch waits on a restart. It adds the pending bar to the footer, which moves
     * listBottom and the toast up.
     */
    private boolean pending;
    /** Analysis version the rows were built from, for catching late results. */
    private int analysisSeen;

    // ---- confirm / cannot dialog ----
    private record Dialog(Component title, List<Component> lines, List<String> mods,
                          int accent, List<DialogAction> actions) {}

    /**
     * One dialog button. onPress is called as is on click, so an action that should dismiss the
     * dialog has to call closeDialog itself.
     */
    private record DialogAction(Component label, StyledButton.Kind kind, Runnable onPress) {}

    /**
     * The open dialog or null. While set, the screen is modal, and init shows it again after a
     * resize.
     */
    private Dialog dialog;
    /**
     * The widgets showDialog made, in the same order as the dialog's actions, so the last one is
     * the rightmost button.
     */
    private final List<StyledButton> dialogButtons = new ArrayList<>();

    // ---- profiles panel ----
    private boolean profilesOpen;
    /**
     * Created anew by every openProfiles call and removed by closeProfiles; it stays null until
     * the panel first opens.
     */
    private EditBox profileName;
    private StyledButton profileSave;
    private StyledButton profileClose;
    private final List<ProfileStore.Profile> profileList = new ArrayList<>();
    /** Per profile: [apply, delete], rebuilt when the list changes. */
    private final List<StyledButton[]> profileButtons = new ArrayList<>();
    /**
     * Pixel offset of the profile list, reset on open and clamped to profileMaxScroll on every
     * profile frame.
     */
    private double profileScroll;
    /** The profile the active set matches right now, or null. Refreshed on build. */
    private String activeProfile;

    /**
     * Profile rows are 26 px tall with a 3 px gap, so PROFILE_PITCH is 29, one wheel notch in the
     * panel.
     */
    private static final int PROFILE_ROW = 26;
    private static final int PROFILE_PITCH = PROFILE_ROW + 3;

    // ---- toast ----
    private Component toastText;
    /**
     * Accent for the toast outline and dot; showToast sets it together with the text.
     */
    private int toastColor;
    /**
     * What the toast's Undo button runs, or null for a toast without Undo; drawToast then draws no
     * button and leaves toastUndoRect null.
     */
    private Runnable toastUndo;
    /**
     * nanoTime when the toast was shown; drawToast works out its age from this.
     */
    private long toastAt;

    // ---- layout rects, refreshed every frame so clicks match what is drawn ----
    private Rect toastUndoRect;
    /**
     * Set by drawList only when the list is empty and a text or tab filter is active, and cleared
     * at the start of every list draw.
     */
    private Rect emptyResetRect;
    /**
     * Set by drawFooter only while the pending bar shows; onClick tests it to stop the game.
     */
    private Rect quitRect;
    /** The header profile chip, where the panel opens from. */
    private Rect profileChipRect;
    /**
     * Left edge of the list column; init sets this and the widths below from the window width.
     */
    private int listX;

    private int listW;
    private int detailsX;
    private int detailsW;
    private int searchW;

    /**
     * The last error lines shown or returned by a switch, a drop or a profile apply, kept for the
     * lastErrors() test accessor.
     */
    private List<String> lastErrors = List.of();
    /**
     * The report of the last file drop, for the lastDrop() test accessor.
     */
    private ModSwitchService.AddReport lastDrop;

    /**
     * A snapshot of one mod as shown: its state stamped at build time, whether it can be toggled
     * now (active), whether switching works live, tooltip, subtitle, accent color and raw reasons.
     * tick compares the stamped state against the service to spot stale rows.
     */
    private record Row(ModInfo mod, ModSwitchService.State state, boolean active,
                       boolean live, Component tooltip, Component subtitle, int color,
                       List<String> reasons) {}

    /**
     * The parent is kept only so onClose can return to it.
     */
    public LanvoZoScreen(Screen parent) {
        super(Component.translatable("lanvozo.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Only the first init sets it; later inits come from resizes and keep the original open
        // time.
        if (openedAt == 0L) openedAt = System.nanoTime();
        // The details panel appears only from 360 px wide. At width 500, detailsW = max(140,
        // min(220, 180)) = 180, listW = 500 - 16 - 186 = 298 and detailsX = 8 + 298 + 6 = 312. At
        // width 300, detailsW is 0 and the list takes 284 px.
        boolean wide = width >= 360;
        detailsW = wide ? Math.max(140, Math.min(220, (int) (width * 0.36))) : 0;
        listX = MARGIN;
        listW = width - MARGIN * 2 - (wide ? detailsW + 6 : 0);
        detailsX = listX + listW + 6;
        // The search box takes 28% of the width, held between 100 and 170 px; at width 500 that is
        // 140.
        searchW = Math.max(100, Math.min(170, (int) (width * 0.28)));

        // The box sits 16 px in from the left of its rounded background, leaving room for the
        // magnifier that drawToolbar paints, and is 20 px narrower than it.
        search = new EditBox(font, listX + 16, TOOLBAR_Y + 5, searchW - 20, 10,
                Component.translatable("lanvozo.search"));
        search.setBordered(false);
        search.setTextColor(0xFFF3F5F7);
        search.setHint(Component.translatable("lanvozo.search.hint"));
        // A new box after a resize gets the old text back, so the filter survives re-init.
        search.setValue(query);
        // Every text change updates query, scrolls back to the top and refilters. The empty-list
        // reset, Escape and setQuery change the text through setValue and depend on this responder
        // for the refresh.
        search.setResponder(text -> {
            query = text;
            scroll = 0;
            applyFilter();
        });
        addRenderableWidget(search);

        // The footer buttons are chained right to left: done, Modrinth, invite and options each
        // take their x from the rect to their right with a 6 px gap.
        Rect done = doneRect();
        doneButton = addRenderableWidget(new StyledButton(done.x(), done.y(), done.width(), done.height(),
                CommonComponents.GUI_DONE, b -> onClose(), StyledButton.Kind.PRIMARY));

        Rect mr = modrinthRect();
        modrinthButton = addRenderableWidget(new StyledButton(mr.x(), mr.y(), mr.width(), mr.height(),
                Component.translatable("lanvozo.modrinth.open"),
                b -> ClientCompat.setScreen(minecraft, new ModrinthScreen(this)),
                StyledButton.Kind.NEUTRAL));

        Rect dr = discordRect();
        discordButton = addRenderableWidget(new StyledButton(dr.x(), dr.y(), dr.width(), dr.height(),
                Component.translatable("lanvozo.discord"),
                b -> OpenUrl.open(DISCORD_INVITE),
                StyledButton.Kind.NEUTRAL));

        Rect or = optionsRect();
        optionsButton = addRenderableWidget(new StyledButton(or.x(), or.y(), or.width(), or.height(),
                Component.translatable("lanvozo.options.open"),
                b -> ClientCompat.setScreen(minecraft, new OptionsScreen(this)),
                StyledButton.Kind.NEUTRAL));

        // Built at zero position and width; drawDetails moves, resizes, labels and enables it
        // every frame. The click reads selectedRow again, so it acts on the current selection and
        // does nothing for a row that is not active.
        actionButton = addRenderableWidget(new StyledButton(0, 0, 10, 18, Component.empty(),
                b -> {
                    Row r = selectedRow();
                    if (r != null && r.active) requestToggle(r.mod.id());
                }, StyledButton.Kind.NEUTRAL));
        // It can only show when a details panel exists; drawDetails then sets its visibility for
        // each selection.
        actionButton.visible = detailsW > 0;

        // Hidden until drawDetails finds a selected row that offers settings and places it above
        // the action button.
        settingsButton = addRenderableWidget(new StyledButton(0, 0, 10, 16,
                Component.translatable("lanvozo.settings"),
                b -> {
                    Row r = selectedRow();
                    if (r != null) openSettings(r);
                }, StyledButton.Kind.NEUTRAL));
        settingsButton.visible = false;

        setInitialFocus(search);

        // Analyze in the background so enabling a mod never waits on it.
        LanvoZo.service().checkAllInBackground();
        // The version is taken before the rows are built, so tick rebuilds only when analysis
        // finishes later than this point.
        analysisSeen = LiveSwitcher.analysisVersion();
        rebuildRows();
        // Re-init happens on resize, so keep whatever was open open.
        if (dialog != null) {
            // A resize clears the screen's widgets before init runs again, so the dialog's buttons
            // and the profile panel's widgets have to be made again for the new size; showDialog
            // and openProfiles both drop the old ones first.
            showDialog(dialog);
        } else if (profilesOpen) {
            openProfiles();
        }
    }

    /** Rebuilds from a fresh disk scan. */
    private void rebuildRows() {
        // Used after anything that may change files on disk: toggles, drops, profile changes and
        // the libraries toggle.
        rebuildRows(true);
    }

    /**
     * Rebuilds the rows. Pass false to reuse the existing scan instead of
     * rescanning disk, used by the tick refresh so it does not hit the
     * filesystem each time.
     */
    private void rebuildRows(boolean rescan) {
        // shownGraph is kept so tick can tell, by identity, when the fallback has swapped in
        // another graph. planner is used only for the lock reasons of LOCKED rows.
        RestartFallback fallback = LanvoZo.fallback();
        ModSwitchService service = LanvoZo.service();
        shownGraph = rescan ? fallback.refresh() : fallback.graph();
        ModGraph graph = shownGraph;
        SwitchPlanner planner = fallback.planner();

        List<ModInfo> mods = new ArrayList<>(graph.all());
        // Sorted by lowercase name, and List.sort is stable, so mods with equal names keep the
        // graph's order.
        mods.sort(Comparator.comparing(m -> m.name().toLowerCase(Locale.ROOT)));

        List<Row> result = new ArrayList<>();
        for (ModInfo mod : mods) {
            // Hidden libraries are skipped before their rows are made, so they are missing from
            // allRows, the tab counts and the header totals alike.
            if (!showLibraries && isLibrary(mod)) continue;
            result.add(row(mod, service.state(mod.id()), planner, service, graph));
        }
        allRows = result;
        // The pending bar also shows when the fallback has pending moves that no listed row
        // reflects, such as a hidden library.
        pending = fallback.hasPendingMoves()
                || result.stream().anyMatch(r -> r.state == ModSwitchService.State.PENDING_OFF
                || r.state == ModSwitchService.State.PENDING_ON);
        // Refreshed on every rebuild, so toggles and drops that make the game match or stop
        // matching a saved profile update the header chip.
        activeProfile = LanvoZo.profiles().active().orElse(null);
        applyFilter();
    }

    /**
     * Counts every tab against the text filter but shows only the current tab, then fixes the
     * selection and the scroll. It never touches disk or the service, so it is cheap enough for
     * every keystroke.
     */
    private void applyFilter() {
        String q = query.trim().toLowerCase(Locale.ROOT);
        // The tab chips show how many mods each filter holds, so count every
        // tab against the same text filter as the list itself.
        for (Tab t : Tab.values()) counts.put(t, 0);
        // The count map was zeroed just before, so stale counts from a longer query never remain.
        List<Row> shown = new ArrayList<>();
        for (Row r : allRows) {
            // A row passes when the trimmed, lowercased query is a substring of its lowercased id
            // or name. For example " Map " becomes "map" and matches a mod named "World Map"
            // whatever its id; an empty query passes every row.
            if (!q.isEmpty() && !r.mod.id().toLowerCase(Locale.ROOT).contains(q)
                    && !r.mod.name().toLowerCase(Locale.ROOT).contains(q)) continue;
            // ALL matches every state, so its count is the number of rows passing the text filter
            // whatever tab is selected.
            for (Tab t : Tab.values()) if (t.matches(r.state)) counts.merge(t, 1, Integer::sum);
            if (tab.matches(r.state)) shown.add(r);
        }
        rows = shown;
        // The selection survives when its mod is still shown; otherwise it moves to the first
        // shown row, or to null when nothing is shown.
        if (rows.stream().noneMatch(r -> r.mod.id().equals(selectedId))) {
            selectedId = rows.isEmpty() ? null : rows.get(0).mod.id();
        }
        // A narrower filter can lower maxScroll below the current scroll, so it is clamped here.
        clampScroll();
    }

    /**
     * Decides how one mod is presented from its state, the cached live check and whether its root
     * can be moved for a restart. active decides whether the toggle answers at all; live decides
     * the lightning mark and the wording.
     */
    private Row row(ModInfo mod, ModSwitchService.State state, SwitchPlanner planner,
                    ModSwitchService service, ModGraph graph) {
        // Movability is judged on the mod's root in the graph, so a nested mod takes it from the
        // jar that contains it.
        boolean movable = graph.get(graph.rootOf(mod.id())).isMovable();
        boolean live = false;
        List<String> reasons = List.of();
        boolean active;
        Component tooltip;
        String sub;
        int color;
        switch (state) {
            case ON -> {
                // An unknown answer reads as switchable until the check is
                // done. In a world, a mod that touches the network can only
                // be switched live from the main menu.
                Optional<List<String>> known = service.cachedLiveReasons(mod.id());
                // reasons is empty both while the check is unknown and when it found nothing; live
                // needs both a known result and no reasons.
                reasons = known.orElse(List.of());
                live = known.isPresent() && reasons.isEmpty();
                // While the check is still unknown the row stays clickable even when its root
                // cannot be moved; once known, it needs live switching or a movable root.
                active = live || movable || known.isEmpty();
                color = 0xFF34D399;
                // This runs after active is fixed, so a mod blocked only by the world connection
                // stays clickable. Its reasons become the single network sentence, which the
                // branch just below recognises by exact list equality.
                if (live && inWorld() && LiveSwitcher.touchesNetwork(graph.rootOf(mod.id()))) {
                    live = false;
                    reasons = List.of(ModSwitchService.NETWORK);
                }
                if (known.isEmpty()) {
                    tooltip = Component.translatable("lanvozo.tooltip.checking");
                    sub = "on_checking";
                } else if (!live && reasons.equals(
                        List.of(ModSwitchService.NETWORK))) {
                    // Reached only after the network override above, since that is the only way
                    // reasons becomes exactly this one-element list.
                    tooltip = Component.translatable("lanvozo.tooltip.menu_only");
                    sub = "on_menu";
                } else if (live) {
                    tooltip = Component.translatable("lanvozo.tooltip.live_off");
                    sub = "on_live";
                } else if (movable) {
                    tooltip = Component.translatable("lanvozo.tooltip.restart",
                            friendlyLines(reasons));
                    sub = "on_restart";
                } else {
                    tooltip = Component.translatable("lanvozo.tooltip.cannot",
                            friendlyLines(reasons));
                    sub = "on_cannot";
                }
            }
            case OFF_LIVE -> {
                // For mods that are off, the service's planned toggle supplies whether switching
                // would be live and the reasons it would not be.
                ModSwitchService.Toggle toggle = service.peekToggle(mod.id());
                live = toggle.mode() == ModSwitchService.Mode.LIVE;
                reasons = toggle.liveReasons();
                // OFF_LIVE rows are always clickable, whatever the planned mode.
                active = true;
                color = 0xFFA3AAB4;
                if (live) {
                    tooltip = Component.translatable("lanvozo.tooltip.live_on");
                    sub = "off_live";
                } else if (reasons.stream().allMatch(r ->
                        r.endsWith(ModSwitchService.NETWORK))) {
                    // Blocked only by the server, so switching it on needs the menu.
                    tooltip = Component.translatable("lanvozo.tooltip.menu_only");
                    // Reasons can carry a leading "id: " prefix, hence endsWith. An empty reason
                    // list also satisfies allMatch, so a non-live toggle with no reasons lands in
                    // this menu-only branch.
                    sub = "off_menu";
                } else {
                    tooltip = Component.translatable("lanvozo.tooltip.restart_on",
                            friendlyLines(reasons));
                    sub = "off_restart_on";
                }
            }
            case OFF -> {
                ModSwitchService.Toggle toggle = service.peekToggle(mod.id());
                live = toggle.mode() == ModSwitchService.Mode.LIVE;
                reasons = toggle.liveReasons();
                // A mod that is off can be switched on only live or, failing that, by moving its
                // root for a restart.
                active = live || movable;
                tooltip = live ? Component.translatable("lanvozo.tooltip.load_live")
                        : Component.translatable("lanvozo.tooltip.restart_on", friendlyLines(reasons));
                sub = live ? "off_load" : "off_restart";
                color = 0xFFA3AAB4;
            }
            case LOCKED -> {
                // A locked row never answers clicks. Its tooltip key is the lock reason
                // lowercased, so a reason named SOME_REASON reads lanvozo.locked.some_reason,
                // and a null reason reads lanvozo.locked.protected.
                active = false;
                SwitchPlanner.LockReason reason = planner.lockReason(mod.id());
                tooltip = Component.translatable("lanvozo.locked."
                        + (reason == null ? "protected" : reason.name().toLowerCase(Locale.ROOT)));
                sub = "locked";
                color = 0xFF9097A3;
            }
            default -> { // PENDING_OFF, PENDING_ON
                // A pending row can be undone only when its root can be moved back.
                active = movable;
                tooltip = Component.translatable("lanvozo.tooltip.restart_only");
                sub = state == ModSwitchService.State.PENDING_OFF
                        ? "pending_off" : "pending_on";
                color = 0xFFFBBF24;
            }
        }
        // The subtitle key is the chosen case name under lanvozo.sub., and reasons are copied
        // into an unmodifiable list for the snapshot.
        return new Row(mod, state, active, live, tooltip,
                Component.translatable("lanvozo.sub." + sub), color, List.copyOf(reasons));
    }

    /** True while a world is loaded, i.e. a client packet handler is reachable. */
    private boolean inWorld() {
        // The client's connection is non-null only while a world is joined; a screen not yet given
        // a client counts as not in a world.
        return minecraft != null && minecraft.getConnection() != null;
    }

    /** Rewrites a raw reason into one worth reading. */
    private String friendly(String reason) {
        // A reason can start with the id of the mod it came from. Show that
        // as a name and match on the rest.
        String prefix = "";
        // A leading "id: " is turned into the mod's display name only when the id is in the
        // current graph; colon > 0 leaves a reason that begins with ": " alone. For example "abc:
        // uses mixins", with abc known, becomes abc's name followed by the translated new_mixins
        // text.
        int colon = reason.indexOf(": ");
        if (colon > 0 && LanvoZo.fallback().graph().contains(reason.substring(0, colon))) {
            prefix = displayName(reason.substring(0, colon)) + ": ";
            reason = reason.substring(colon + 2);
        }
        // A null key at the end means no rule matched and the raw text is shown.
        String key = null;
        // The rules are tried in order and the first match wins, so a reason holding both
        // "@Overwrite" and "also changed by mod " maps to overwrite.
        if (reason.contains("objects are made (objects made while the mod is off"))
            key = "constructor";
        else if (reason.startsWith("adds game content")) key = "content";
        else if (reason.contains("@Overwrite")) key = "overwrite";
        else if (reason.contains("also changed by mod ")) {
            // A shared cause names who else touches it, so say so.
            Matcher other = Pattern.compile("also changed by mod (\\S+?),").matcher(reason);
            // The lazy match stops at the first comma, so "also changed by mod xyz, at ..." yields
            // xyz, shown through displayName. Without a following comma there is no match and the
            // plain mixin key is used instead.
            if (other.find()) {
                return prefix + Component.translatable("lanvozo.reason.shared", displayName(other.group(1)))
                        .getString();
            }
            key = "mixin";
        }
        else if (reason.contains("unsupported injector") || reason.startsWith("mixin:")) key = "mixin";
        else if (reason.equals(ModSwitchService.NETWORK))
            key = "network";
        else if (reason.equals("agent not loaded")) key = "agent";
        else if (reason.equals("uses mixins")) key = "new_mixins";
        else if (reason.equals("uses an access widener")) key = "access_widener";
        else if (reason.equals("contains nested jars")) key = "nested";
        else if (reason.startsWith("switching it live made the game fail")) key = "broke";
        else if (reason.startsWith("could not be checked")) key = "unchecked";
        // Unmatched reasons keep their wording; either way the mod prefix stays in front.
        return prefix + (key == null ? reason : Component.translatable("lanvozo.reason." + key).getString());
    }

    /**
     * Removes duplicates after rewriting, so two raw reasons that map to the same key show once,
     * in the order first seen.
     */
    private List<String> friendlyList(List<String> reasons) {
        List<String> out = new ArrayList<>();
        for (String r : reasons) {
            String f = friendly(r);
            if (!out.contains(f)) out.add(f);
        }
        return out;
    }

    /**
     * For tooltips: at most four distinct reasons, one per line.
     */
    private String friendlyLines(List<String> reasons) {
        List<String> list = friendlyList(reasons);
        return String.join("\n", list.subList(0, Math.min(4, list.size())));
    }

    /**
     * For the confirm dialog's restart line: at most three distinct reasons joined by "; ".
     */
    private String friendlyJoined(List<String> reasons) {
        List<String> list = friendlyList(reasons);
        return String.join("; ", list.subList(0, Math.min(3, list.size())));
    }

    /** Support mods you should not need to think about, hidden unless libraries are shown. */
    private static boolean isLibrary(ModInfo mod) {
        // Declared libraries, jars nested inside others and built-in mods all count, and all hide
        // unless libraries are shown.
        return mod.library() || mod.source() == ModInfo.Source.NESTED
                || mod.source() == ModInfo.Source.BUILTIN;
    }

    @Override
    public void tick() {
        // The base tick runs first; then the row refresh check follows.
        super.tick();
        // Analysis finishes asynchronously. When a row's stamped state would
        // now compute differently, refresh so the list matches the service.
        if (++ticks % 10 == 0) {
            // Every tenth tick, half a second at the client's 20 ticks per second, keeps the
            // polling cheap.
            int version = LiveSwitcher.analysisVersion();
            // The graph can also change without the analysis version moving.
            if (version != analysisSeen || LanvoZo.fallback().graph() != shownGraph) {
                analysisSeen = version;
                // Reuses the current scan instead of rereading disk, since only the analysis or
                // the graph object moved.
                rebuildRows(false);
            } else {
                ModSwitchService service = LanvoZo.service();
                // With nothing new from analysis, a state change made outside this screen still
                // shows up as a mismatch; the first mismatch rebuilds and stops the loop.
                for (Row r : allRows) {
                    if (service.state(r.mod.id()) != r.state) {
                        rebuildRows(false);
                        break;
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------- actions

    public void requestToggle(String modId) {
        // The flow is: plan the toggle, report a failed plan, warn once on a remote server, then
        // apply at once or confirm the extra mods first.
        ModSwitchService.Toggle toggle = LanvoZo.service().planToggle(modId);
        SwitchPlanner.Plan plan = toggle.plan();
        if (!toggle.ok()) {
            // Problems come first, then the live reasons, both as raw text without friendly
            // rewriting.
            List<String> lines = new ArrayList<>(toggle.problems());
            lines.addAll(toggle.liveReasons());
            lastErrors = lines;
            showError(lines);
            return;
        }
        // Loading a mod live on a server: say so once per connection,
        // before anything loads.
        if (needsServerWarning(toggle)) {
            // The warning's confirm button marks the connection and calls requestToggle again, so
            // the second pass skips this branch and goes on to confirm or apply.
            showServerWarning(modId, plan);
            return;
        }
        // The agent works, yet this toggle needs a restart; the confirm
        // dialog says why.
        boolean needsRestartNotice = toggle.mode() == ModSwitchService.Mode.RESTART
                && !toggle.liveReasons().isEmpty()
                && AgentBridge.canRedefine();
        // When the plan pulls in no other mods, the toggle is applied straight away with no
        // dialog.
        if (plan.extra().isEmpty()) {
            apply(toggle, modId);
            return;
        }
        boolean disable = plan.action() == SwitchPlanner.Action.DISABLE;
        List<Component> lines = new ArrayList<>();
        if (!plan.extra().isEmpty()) {
            lines.add(Component.translatable(disable ? "lanvozo.confirm.disable" : "lanvozo.confirm.enable",
                    displayName(modId), names(plan.extra())));
        }
        if (needsRestartNotice) {
            lines.add(Component.translatable("lanvozo.confirm.restart",
                    friendlyJoined(toggle.liveReasons())));
        }
        // The restart accent is the same one pending rows use; otherwise the profile accent is
        // used.
        int accent = needsRestartNotice ? 0xFFFBBF24 : 0xFF3DEBA0;
        // The dialog's chips list every unit the plan touches, and the confirm label counts them,
        // so a plan touching three mods reads as a yes for 3.
        showDialog(new Dialog(Component.translatable("lanvozo.confirm.title"), lines,
                List.copyOf(plan.units()),
                accent,
                List.of(
                        new DialogAction(CommonComponents.GUI_CANCEL, StyledButton.Kind.NEUTRAL, this::closeDialog),
                        new DialogAction(Component.translatable("lanvozo.confirm.yes", plan.units().size()),
                                disable ? StyledButton.Kind.DANGER : StyledButton.Kind.PRIMARY,
                                () -> { closeDialog(); apply(toggle, modId); })
                )));
    }

    /** The connection last warned about, held weakly. */
    private static WeakReference<Object> warnedConnection = new WeakReference<>(null);

    /** Stands in for a connection in tests. */
    private static final Object TEST_SERVER = new Object();

    /** Lets a test run the warning flow with no world to join. */
    public static boolean pretendServerForTests;

    /**
     * Gives the next toggle on any connection a fresh warning.
     */
    public static void forgetServerWarningForTests() {
        warnedConnection = new WeakReference<>(null);
    }

    /** Whether this connection still needs the notice before live loading. */
    private static boolean needsServerWarning(ModSwitchService.Toggle toggle) {
        // The warning can be turned off in config; otherwise only a live enable on a remote
        // connection that has not been warned yet needs it.
        if (!LanvoZo.config().serverWarning) return false;
        if (toggle.plan().action() != SwitchPlanner.Action.ENABLE) return false;
        if (toggle.mode() != ModSwitchService.Mode.LIVE) return false;
        Object key = serverKey();
        // The stored connection is compared by identity, so a new connection object gets warned
        // again. Since it is held weakly, a discarded connection can be collected and no longer
        // compares equal.
        return key != null && warnedConnection.get() != key;
    }

    /**
     * The connection itself, or null when there is no remote world; a
     * singleplayer game needs no warning.
     */
    private static Object serverKey() {
        // Without a connection, or on a singleplayer server, there is nothing to warn about and
        // null is returned.
        if (pretendServerForTests) return TEST_SERVER;
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null || mc.hasSingleplayerServer()) return null;
        return mc.getConnection();
    }

    private void showServerWarning(String modId, SwitchPlanner.Plan plan) {
        // Chips show every unit of the plan, so the user sees all mods that would load.
        showDialog(new Dialog(Component.translatable("lanvozo.server.title"),
                List.of(Component.translatable("lanvozo.server.text", displayName(modId))),
                List.copyOf(plan.units()), 0xFFFBBF24,
                List.of(
                        new DialogAction(CommonComponents.GUI_CANCEL, StyledButton.Kind.NEUTRAL, this::closeDialog),
                        new DialogAction(Component.translatable("lanvozo.server.yes"), StyledButton.Kind.PRIMARY,
                                () -> {
                                    closeDialog();
                                    // The key is recorded before the repeated request, so
                                    // needsServerWarning returns false for it this time.
                                    warnedConnection = new WeakReference<>(serverKey());
                                    requestToggle(modId);
                                })
                )));
    }

    private void apply(ModSwitchService.Toggle toggle, String modId) {
        List<String> notes = new ArrayList<>();
        // A non-empty error list means the switch did not go through; the rows are rebuilt with a
        // fresh scan either way, since files may have moved.
        List<String> errors = LanvoZo.service().apply(toggle, notes);
        lastErrors = errors;
        rebuildRows();
        if (!errors.isEmpty()) {
            showError(errors);
            return;
        }
        boolean off = toggle.plan().action() == SwitchPlanner.Action.DISABLE;
        boolean live = toggle.mode() == ModSwitchService.Mode.LIVE;
        Component text = Component.translatable(off ? "lanvozo.toast.off" : "lanvozo.toast.on",
                displayName(modId));
        // The toast names the mod asked for and counts the rest, so a plan of three units adds
        // "+2".
        int more = toggle.plan().units().size() - 1;
        if (more > 0) text = text.copy().append(Component.translatable("lanvozo.toast.more", more));
        text = text.copy().append(" · ").append(Component.translatable(
                live ? "lanvozo.toast.live" : "lanvozo.toast.restart"));
        // A one-time memory hint after a live switch.
        if (live && SwitchMemory.takeHint()) {
            text = text.copy().append(" · ").append(Component.translatable("lanvozo.toast.memory"));
            // Undo plans a fresh toggle of the same mod from its new state, which switches it back
            // through the normal flow, dialogs included.
            showToast(text, 0xFFFBBF24, () -> requestToggle(modId));
            return;
        }
        showToast(text, live ? 0xFF8AA4FF : 0xFFFBBF24, () -> requestToggle(modId));
    }

    /**
     * Error lines are shown as literal text, with no chips and a single OK.
     */
    private void showError(List<String> lines) {
        List<Component> text = new ArrayList<>();
        for (String line : lines) text.add(Component.literal(line));
        showDialog(new Dialog(Component.translatable("lanvozo.cannot.title"), text, List.of(),
                0xFFF87171, List.of(
                new DialogAction(CommonComponents.GUI_OK, StyledButton.Kind.PRIMARY, this::closeDialog))));
    }

    /**
     * A new toast replaces the old one and restarts its five-second timer.
     */
    private void showToast(Component text, int color, Runnable undo) {
        toastText = text;
        toastColor = color;
        toastUndo = undo;
        toastAt = System.nanoTime();
    }

    /**
     * Falls back to the raw id when the current graph lacks the mod, for example after it was
     * removed.
     */
    private String displayName(String id) {
        ModInfo mod = LanvoZo.fallback().graph().get(id);
        return mod == null ? id : mod.name();
    }

    private String names(List<String> ids) {
        List<String> names = new ArrayList<>();
        for (String id : ids) names.add(displayName(id));
        return String.join(", ", names);
    }

    /** Hot-adds mods dropped onto the window. */
    public void onFilesDrop(List<Path> files) {
        // The selection moves to the first added mod after the rebuild. If the current tab or
        // search hides it, selectedRow finds nothing until the next filter pass picks a shown row.
        ModSwitchService.AddReport report = LanvoZo.service().dropFiles(files);
        lastDrop = report;
        lastErrors = report.errors();
        rebuildRows();
        if (!report.added().isEmpty()) selectedId = report.added().get(0);

        List<Component> lines = new ArrayList<>();
        for (String id : report.added()) {
            lines.add(Component.literal("✔ ").append(Component.translatable(
                    "lanvozo.drop.added", displayName(id))).withColor(0xFF34D399));
        }
        for (String r : report.restart()) {
            lines.add(Component.literal("⟳ ").append(Component.translatable("lanvozo.drop.restart", r))
                    .withColor(0xFFFBBF24));
        }
        for (String e : report.errors()) {
            lines.add(Component.literal("✖ ").append(Component.translatable("lanvozo.drop.failed", e))
                    .withColor(0xFFF87171));
        }
        // A report with nothing added, nothing pending a restart and no errors shows no dialog.
        if (lines.isEmpty()) return;
        // The accent follows the worst outcome: errors first, then restart needs, then the
        // live-load accent.
        int accent = !report.errors().isEmpty() ? 0xFFF87171
                : !report.restart().isEmpty() ? 0xFFFBBF24 : 0xFF8AA4FF;
        showDialog(new Dialog(Component.translatable("lanvozo.drop.title"), lines,
                List.copyOf(report.added()), accent,
                List.of(new DialogAction(CommonComponents.GUI_OK, StyledButton.Kind.PRIMARY, this::closeDialog))));
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one; the game's default close handling is not
        // used.
        ClientCompat.setScreen(minecraft, parent);
    }

    // -------------------------------------------------------------- dialogs

    private void showDialog(Dialog d) {
        // Only one modal card is built at a time from here, so an open profile panel closes first.
        if (profilesOpen) closeProfiles();
        // Drops any earlier buttons, including the stale ones kept across a resize, before
        // building the new set.
        for (StyledButton b : dialogButtons) removeWidget(b);
        dialogButtons.clear();
        dialog = d;
        int[] box = dialogBox(d);
        // The button row ends 12 px in from the card's right edge, with its top 12 + 20 px above
        // the card's bottom.
        int bx = box[0] + box[2] - 12;
        int by = box[1] + box[3] - 12 - 20;
        List<DialogAction> actions = d.actions();
        // Buttons are placed right to left, each inserted at the front, so dialogButtons keeps the
        // actions' order while the last action sits rightmost. With Cancel 64 px and Yes 80 px
        // wide and card right edge R, Yes starts at R - 92 and Cancel at R - 162.
        for (int i = actions.size() - 1; i >= 0; i--) {
            DialogAction a = actions.get(i);
            // Each button is at least 64 px, or its label plus 20 px of padding.
            int w = Math.max(64, font.width(a.label()) + 20);
            bx -= w;
            StyledButton b = new StyledButton(bx, by, w, 20, a.label(),
                    btn -> a.onPress().run(), a.kind());
            dialogButtons.add(0, addRenderableWidget(b));
            bx -= 6;
        }
        // The widgets underneath are disabled so they take no input; drawDetails re-enables the
        // action button once the dialog is gone.
        search.active = false;
        doneButton.active = false;
        actionButton.active = false;
        // Focus goes to the rightmost button, the last action, so Enter confirms. Every dialog
        // built here passes at least one action.
        setFocused(dialogButtons.get(dialogButtons.size() - 1));
    }

    private void closeDialog() {
        // The action button is not re-enabled here because drawDetails sets it from the selected
        // row on every frame.
        for (StyledButton b : dialogButtons) removeWidget(b);
        dialogButtons.clear();
        dialog = null;
        search.active = true;
        doneButton.active = true;
        setFocused(search);
    }

    private int[] dialogBox(Dialog d) {
        int w = Math.min(300, width - 40);
        int inner = w - 24;
        int h = 30;
        for (Component line : d.lines()) h += font.split(line, inner).size() * 10 + 3;
        // With a null Gfx, chips only measures, so the box matches what drawDialog will draw.
        if (!d.mods().isEmpty()) h += 6 + chips(null, d.mods(), 0, 0, inner);
        h += 12 + 20 + 10;
        h = Math.min(h, height - 20);
        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    /**
     * Lays out mod chips, wrapping and capping at three lines so the dialog
     * stays on screen. Returns the height used, draws only when given g.
     */
    private int chips(Gfx g, List<String> ids, int x, int y, int w) {
        // A chip is its name plus 22 px, capped at the full width. It moves to a new line when it
        // would pass the right edge, unless it already starts a line. On reaching a fourth line it
        // stops and reports three lines: 3 * 17 - 3 = 48 px.
        int cx = x;
        int cy = y;
        int line = 0;
        for (int i = 0; i < ids.size(); i++) {
            String name = displayName(ids.get(i));
            int cw = Math.min(w, font.width(name) + 22);
            if (cx + cw > x + w && cx > x) {
                line++;
                cx = x;
                cy += 17;
            }
            if (line == 3) {
                // Chips that would fall on the fourth line or later are neither drawn nor counted
                // in the height.
                return 3 * 17 - 3;
            }
            if (g != null) {
                Ui.round(g, cx, cy, cw, 14, 0x34FFFFFF);
                ModInfo mod = LanvoZo.fallback().graph().get(ids.get(i));
                if (mod != null) drawIcon(g, mod, cx + 2, cy + 2, 10);
                g.text(font, font.plainSubstrByWidth(name, cw - 20), cx + 16, cy + 3, 0xFFF3F5F7, false);
            }
            cx += cw + 4;
        }
        // Each line is 14 px of chip plus 3 px of gap, with no gap under the last one; one line
        // gives 14.
        return (line + 1) * 17 - 3;
    }

    private void drawDialog(Gfx g, int mx, int my, float partialTick) {
        // A full-screen scrim under the card; the card, its shadow, outline and accent bar follow.
        g.fill(0, 0, width, height, 0xB8050607);
        int[] box = dialogBox(dialog);
        int x = box[0];
        int y = box[1];
        int w = box[2];
        int h = box[3];
        Ui.round(g, x, y + 2, w, h, 0x60000000);
        Ui.round(g, x, y, w, h, 0xFF1A1D22);
        Ui.roundOutline(g, x, y, w, h, 0x1EFFFFFF);
        g.fill(x + 2, y, x + w - 2, y + 2, dialog.accent());

        int ty = y + 12;
        Ui.capsule(g, x + 12, ty + 1, 6, 6, dialog.accent());
        g.text(font, dialog.title().copy().withStyle(s -> s.withBold(true)), x + 22, ty, 0xFFF3F5F7, false);
        ty += 18;

        // Text and chips are clipped to end 8 px above the button row, so a box capped by screen
        // height cuts long text instead of drawing under the buttons.
        int limit = y + h - 12 - 20 - 8;
        g.scissor(x, y, x + w, limit);
        for (Component line : dialog.lines()) {
            for (FormattedCharSequence part : font.split(line, w - 24)) {
                g.text(font, part, x + 12, ty, 0xFFA3AAB4, false);
                ty += 10;
            }
            ty += 3;
        }
        if (!dialog.mods().isEmpty()) {
            chips(g, dialog.mods(), x + 12, ty + 3, w - 24);
        }
        g.endScissor();

        // The dialog buttons are drawn on the dialog's layer, over the scrim, with the real mouse
        // position.
        for (StyledButton b : dialogButtons) g.widget(b, mx, my, partialTick);
    }

    // ------------------------------------------------------------- profiles

    /**
     * Opens the panel in place: save the current set under a name, apply any
     * saved one, delete the ones you no longer want. Same card and scrim as
     * the confirm dialog.
     */
    public void openProfiles() {
        // A dialog and the panel never open together from here. The main widgets are disabled, as
        // they are for a dialog, and so are the footer buttons, since clicks inside the panel reach
        // every widget under it.
        if (dialog != null) closeDialog();
        profilesOpen = true;
        profileScroll = 0;
        search.active = false;
        doneButton.active = false;
        actionButton.active = false;
        modrinthButton.active = false;
        discordButton.active = false;
        optionsButton.active = false;

        int[] box = profilesBox();
        // The name box sits on the save row, 16 px in and 39 px above the card's bottom, leaving
        // 90 px on the right for the save button.
        profileName = new EditBox(font, box[0] + 16, box[1] + box[3] - 39, box[2] - 32 - 90, 10,
                Component.translatable("lanvozo.profiles.name_hint"));
        profileName.setBordered(false);
        profileName.setTextColor(0xFFF3F5F7);
        // Names are capped at 32 characters; every edit refreshes the save button's label and
        // state.
        profileName.setMaxLength(ProfileStore.MAX_NAME);
        profileName.setHint(Component.translatable("lanvozo.profiles.name_hint"));
        profileName.setResponder(text -> updateSaveLabel());
        addRenderableWidget(profileName);

        profileSave = addRenderableWidget(new StyledButton(box[0] + box[2] - 12 - 84, box[1] + box[3] - 44,
                84, 18, Component.translatable("lanvozo.profiles.save"),
                b -> saveProfile(), StyledButton.Kind.PRIMARY));
        profileClose = addRenderableWidget(new StyledButton(box[0] + box[2] - 12 - 16, box[1] + 10, 16, 16,
                Component.literal("×"), b -> closeProfiles(), StyledButton.Kind.NEUTRAL));
        // The profile rows and their buttons are built from the store, then the save label
        // reflects the empty name.
        rebuildProfileButtons();
        updateSaveLabel();
        setFocused(profileName);
    }

    private void closeProfiles() {
        profilesOpen = false;
        // Removes all panel widgets and restores the main ones; the action button comes back
        // through drawDetails.
        removeWidget(profileName);
        removeWidget(profileSave);
        removeWidget(profileClose);
        for (StyledButton[] pair : profileButtons) { removeWidget(pair[0]); removeWidget(pair[1]); }
        profileButtons.clear();
        search.active = true;
        doneButton.active = true;
        modrinthButton.active = true;
        discordButton.active = true;
        optionsButton.active = true;
        setFocused(search);
    }

    private void rebuildProfileButtons() {
        // Old row buttons are removed before the list is reread, so deleted profiles leave no
        // widgets behind. New buttons start at 0,0 and get their place from drawProfiles each
        // frame, matched to profileList by index.
        for (StyledButton[] pair : profileButtons) { removeWidget(pair[0]); removeWidget(pair[1]); }
        profileButtons.clear();
        profileList.clear();
        profileList.addAll(LanvoZo.profiles().store().list());
        for (ProfileStore.Profile p : profileList) {
            String name = p.name();
            // The profile the game currently matches shows a badge instead of Apply, and that
            // button is disabled.
            boolean active = name.equals(activeProfile);
            StyledButton apply = addRenderableWidget(new StyledButton(0, 0, 70, 18,
                    Component.translatable(active ? "lanvozo.profiles.badge"
                            : "lanvozo.profiles.apply"),
                    b -> applyProfile(name), StyledButton.Kind.PRIMARY));
            apply.active = !active;
            StyledButton delete = addRenderableWidget(new StyledButton(0, 0, 18, 18,
                    Component.literal("×"), b -> deleteProfile(name), StyledButton.Kind.DANGER));
            profileButtons.add(new StyledButton[]{apply, delete});
        }
    }

    private void updateSaveLabel() {
        // Returns when the save button has not been built yet.
        if (profileSave == null) return;
        String name = profileName.getValue();
        // An existing name, compared after trimming, turns the button into Overwrite; it can be
        // pressed only when ProfileStore.cleanName accepts the name.
        boolean exists = LanvoZo.profiles().store().get(name.trim()).isPresent();
        profileSave.setMessage(Component.translatable(
                exists ? "lanvozo.profiles.overwrite" : "lanvozo.profiles.save"));
        profileSave.active = ProfileStore.cleanName(name).isPresent();
    }

    private void saveProfile() {
        // An empty result means the name was refused and nothing changes; on success the box is
        // cleared and the list and active profile are refreshed.
        Optional<ProfileStore.Profile> saved = LanvoZo.profiles().saveCurrent(profileName.getValue());
        if (saved.isEmpty()) return;
        profileName.setValue("");
        // Saving can make the current set match the new profile, so the active profile is read
        // again.
        activeProfile = LanvoZo.profiles().active().orElse(null);
        rebuildProfileButtons();
        updateSaveLabel();
        showToast(Component.translatable("lanvozo.toast.profile_saved", saved.get().name()),
                0xFF3DEBA0, null);
    }

    private void deleteProfile(String name) {
        // The profile is fetched before removal so the toast's undo can put it back; a missing
        // profile or a failed removal does nothing.
        Optional<ProfileStore.Profile> removed = LanvoZo.profiles().store().get(name);
        if (removed.isEmpty() || !LanvoZo.profiles().store().remove(name)) return;
        activeProfile = LanvoZo.profiles().active().orElse(null);
        rebuildProfileButtons();
        updateSaveLabel();
        ProfileStore.Profile old = removed.get();
        showToast(Component.translatable("lanvozo.toast.profile_deleted", old.name()),
                0xFFF87171, () -> {
                    LanvoZo.profiles().store().put(old);
                    rebuildRows();
                    if (profilesOpen) rebuildProfileButtons();
                });
    }

    private void applyProfile(String name) {
        // The on/off map before applying is kept so the toast's undo can restore exactly that set.
        Map<String, Boolean> before = LanvoZo.profiles().snapshot();
        Optional<ProfileResult> result = LanvoZo.profiles().apply(name, SwitchSource.USER);
        // The panel closes before the rebuild and before any error dialog; showDialog would close
        // it anyway.
        closeProfiles();
        rebuildRows();
        // An empty result shows nothing at all.
        if (result.isEmpty()) return;
        ProfileResult r = result.get();
        if (!r.ok()) {
            lastErrors = r.errors();
            showError(r.errors());
            return;
        }
        if (r.nothingToDo()) {
            showToast(Component.translatable("lanvozo.toast.profile_same", name),
                    0xFF3DEBA0, null);
            return;
        }
        // The toast counts the mods turned off and on, and adds a restart note in the restart
        // accent when any of them needs one.
        Component text = Component.translatable("lanvozo.toast.profile_applied", name,
                r.turnedOff().size(), r.turnedOn().size());
        if (r.needsRestart()) text = text.copy().append(Component.translatable("lanvozo.toast.profile_restart"));
        showToast(text, r.needsRestart() ? 0xFFFBBF24 : 0xFF8AA4FF, () -> {
            // Undo applies the saved map and shows errors if that fails.
            ProfileResult back = LanvoZo.profiles().apply(before, SwitchSource.USER);
            rebuildRows();
            if (!back.ok()) showError(back.errors());
        });
    }

    /** The centered card: title with close, the list, and the save row. */
    private int[] profilesBox() {
        // The card is at most 320 by 260 px and is centred; at 400 by 300 it sits at 40, 20 with
        // full size.
        int w = Math.min(320, width - 40);
        int h = Math.min(260, height - 24);
        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    private int[] profileListArea() {
        int[] box = profilesBox();
        // The list starts 46 px below the card top, under the title and subtitle, and ends 60 px
        // above the bottom, over the save row; a 260 px card gives 154 px of list.
        int top = box[1] + 46;
        int bottom = box[1] + box[3] - 60;
        return new int[]{top, bottom};
    }

    private int profileMaxScroll() {
        int[] area = profileListArea();
        // Content is one pitch per profile minus the last gap; seven profiles need 7 * 29 - 3 =
        // 200 px, so with 154 px visible the maximum scroll is 46.
        return Math.max(0, profileList.size() * PROFILE_PITCH - 3 - (area[1] - area[0]));
    }

    private void drawProfiles(Gfx g, int mx, int my, float partialTick) {
        g.fill(0, 0, width, height, 0xB8050607);
        int[] box = profilesBox();
        int x = box[0];
        int y = box[1];
        int w = box[2];
        int h = box[3];
        Ui.round(g, x, y + 2, w, h, 0x60000000);
        Ui.round(g, x, y, w, h, 0xFF1A1D22);
        Ui.roundOutline(g, x, y, w, h, 0x1EFFFFFF);
        g.fill(x + 2, y, x + w - 2, y + 2, 0xFF3DEBA0);

        g.text(font, Component.literal("▤ ").append(Component.translatable("lanvozo.profiles.title"))
                .withStyle(s -> s.withBold(true)), x + 12, y + 12, 0xFFF3F5F7, false);
        g.text(font, font.plainSubstrByWidth(Component.translatable("lanvozo.profiles.subtitle").getString(),
                        w - 44),
                x + 12, y + 26, 0xFF747C87, false);
        g.widget(profileClose, mx, my, partialTick);

        int[] area = profileListArea();
        // Clamped on every frame because deletes or saves can shrink the list under the current
        // scroll.
        profileScroll = Math.max(0, Math.min(profileScroll, profileMaxScroll()));
        if (profileList.isEmpty()) {
            Ui.dashed(g, x + 12, area[0], w - 24, Math.min(44, area[1] - area[0]), 0x34FFFFFF);
            g.textWithWordWrap(font, Component.translatable("lanvozo.profiles.empty"),
                    x + 20, area[0] + 8, w - 40, 0xFFA3AAB4);
        }
        g.scissor(x + 1, area[0], x + w - 1, area[1]);
        for (int i = 0; i < profileList.size(); i++) {
            ProfileStore.Profile p = profileList.get(i);
            StyledButton[] pair = profileButtons.get(i);
            // Each row moves with profileScroll; it is drawn when partly inside the list area, but
            // its buttons are shown only when it is fully inside, so a half-clipped button cannot
            // be clicked outside the clip.
            int ry = area[0] + i * PROFILE_PITCH - (int) Math.round(profileScroll);
            boolean visible = ry + PROFILE_ROW > area[0] && ry < area[1];
            boolean fully = ry >= area[0] && ry + PROFILE_ROW <= area[1];
            pair[0].visible = fully;
            pair[1].visible = fully;
            if (!visible) continue;

            boolean active = p.name().equals(activeProfile);
            boolean hover = Ui.inside(mx, my, x + 12, ry, w - 24, PROFILE_ROW);
            Ui.round(g, x + 12, ry, w - 24, PROFILE_ROW,
                    active ? 0x6A1E4636 : hover ? 0x5C363B44 : 0x3C2A2E35);
            if (active) {
                Ui.roundOutline(g, x + 12, ry, w - 24, PROFILE_ROW, Ui.withAlpha(0xFF3DEBA0, 144));
                g.fill(x + 14, ry + 6, x + 16, ry + PROFILE_ROW - 6, 0xFF3DEBA0);
            }
            // The name gets the row width minus paddings, the 70 px apply button, the 18 px delete
            // button and gaps.
            int textMax = w - 24 - 8 - 70 - 4 - 18 - 12;
            g.text(font, font.plainSubstrByWidth(p.name(), textMax), x + 20, ry + 4, 0xFFF3F5F7, false);
            g.text(font, Component.translatable("lanvozo.profiles.counts",
                            p.onCount(), p.offCount()),
                    x + 20, ry + 15, 0xFF747C87, false);

            // The buttons are placed again every frame so they follow scrolling: delete sits at
            // the right, and apply 4 px to its left.
            pair[1].setX(x + w - 12 - 4 - 18);
            pair[1].setY(ry + 4);
            pair[0].setX(pair[1].getX() - 4 - 70);
            pair[0].setY(ry + 4);
            g.widget(pair[0], mx, my, partialTick);
            g.widget(pair[1], mx, my, partialTick);
            if (pair[1].isHovered()) {
                tooltip(g, Component.translatable("lanvozo.profiles.delete_tooltip"), mx, my);
            }
        }
        g.endScissor();

        // The save row's label sits 56 px above the card bottom, with the field background 12 px
        // below it.
        int sy = y + h - 56;
        g.text(font, Component.translatable("lanvozo.profiles.save_label"), x + 12, sy, 0xFFA3AAB4, false);
        int fieldW = w - 24 - 90;
        boolean focused = profileName.isFocused();
        Ui.round(g, x + 12, sy + 12, fieldW, 18, focused ? 0x3CFFFFFF : 0x26FFFFFF);
        if (focused) Ui.roundOutline(g, x + 12, sy + 12, fieldW, 18, Ui.withAlpha(0xFF3DEBA0, 192));
        g.widget(profileName, mx, my, partialTick);
        g.widget(profileSave, mx, my, partialTick);
    }

    // --------------------------------------------------------------- layout

    private int listTop() {
        // Fixed at CONTENT_TOP, under the toolbar.
        return CONTENT_TOP;
    }

    private int listBottom() {
        // The pending bar takes 16 px plus a 4 px gap when shown, then 4 px of margin; at height
        // 240 the list ends at 208 without it and at 188 with it.
        int bottom = height - FOOTER - (pending ? PENDING_BAR + 4 : 0);
        return bottom - 4;
    }

    private int maxScroll() {
        // 10 rows need 10 * 29 - 3 = 287 px; with the list from 59 to 208, 149 px are visible and
        // the maximum scroll is 138.
        int content = rows.size() * PITCH - ROW_GAP;
        return Math.max(0, content - (listBottom() - listTop()));
    }

    private void clampScroll() {
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int cardWidth() {
        // Cards give up 6 px to the scrollbar only when the list can scroll.
        return listW - (maxScroll() > 0 ? 6 : 0);
    }

    private int rowY(int index) {
        // The rounded scroll is subtracted, so rows can start above the list top; drawing and hit
        // tests skip those.
        return listTop() + index * PITCH - (int) Math.round(scroll);
    }

    private Rect toggleRect(int index) {
        // The switch is 24 by 12 px, 8 px in from the card's right, and vertically centred with
        // (26 - 12) / 2 = 7 px above.
        return new Rect(listX + cardWidth() - 8 - 24, rowY(index) + (ROW_H - 12) / 2, 24, 12);
    }

    /** Where a row's settings button sits, or null when the row offers none. */
    private Rect settingsRect(int index) {
        // The pill sits 8 px left of the switch and is centred on a 14 px height; drawList and
        // onClick both call this, so the clickable area and the drawn pill match.
        Row r = rows.get(index);
        if (!showsSettings(r)) return null;
        Rect t = toggleRect(index);
        int w = Ui.pillWidth(font, settingsLabel(compactSettings()));
        return new Rect(t.x() - 8 - w, rowY(index) + (ROW_H - 14) / 2, w, 14);
    }

    /**
     * True when there is not room to print the word. The drawn pill and the
     * clickable rect both ask this, so they always agree.
     */
    private boolean compactSettings() {
        // Compact below 150 px left after the switch area and the full pill, as the card width
        // changes with the window and the scrollbar.
        return cardWidth() - 24 - 32 - Ui.pillWidth(font, settingsLabel(false)) < 150;
    }

    private Component settingsLabel(boolean compact) {
        return compact ? Component.literal("⚙")
                : Component.literal("⚙ ").append(Component.translatable("lanvozo.settings"));
    }

    /** Only mods that are on, or locked on, offer a settings button. */
    private static boolean showsSettings(Row r) {
        // The mod must also have settings registered with ModSettings.
        return (r.state == ModSwitchService.State.ON || r.state == ModSwitchService.State.LOCKED)
                && ModSettings.has(r.mod.id());
    }

    private void openSettings(Row r) {
        // An empty result from ModSettings.open shows a failure toast instead of changing screen.
        click();
        Optional<Screen> screen = ModSettings.open(r.mod.id(), this);
        if (screen.isPresent()) {
            ClientCompat.setScreen(minecraft, screen.get());
        } else {
            showToast(Component.translatable("lanvozo.settings.failed", r.mod.name()),
                    0xFFF87171, null);
        }
    }

    private Rect doneRect() {
        // The done button is 72 by 20 px at the footer's right, 4 px below the footer line.
        int w = 72;
        return new Rect(width - MARGIN - w, height - FOOTER + 4, w, 20);
    }

    private Rect modrinthRect() {
        Rect done = doneRect();
        // Each footer button is its label width plus 20 px, placed 6 px left of the one before.
        int w = font.width(Component.translatable("lanvozo.modrinth.open")) + 20;
        return new Rect(done.x() - w - 6, done.y(), w, done.height());
    }

    private Rect discordRect() {
        Rect m = modrinthRect();
        int w = font.width(Component.translatable("lanvozo.discord")) + 20;
        return new Rect(m.x() - w - 6, m.y(), w, m.height());
    }

    private Rect optionsRect() {
        Rect d = discordRect();
        int w = font.width(Component.translatable("lanvozo.options.open")) + 20;
        return new Rect(d.x() - w - 6, d.y(), w, d.height());
    }

    private Rect librariesRect() {
        // The libraries toggle is the rightmost toolbar item; the tabs must end 6 px before it.
        int w = font.width(Component.translatable("lanvozo.libraries")) + 22;
        return new Rect(width - MARGIN - w, TOOLBAR_Y, w, TOOLBAR_H);
    }

    /** The help chip in the header. */
    private Rect helpRect() {
        // A 16 px chip at the header's right edge; the totals text is placed left of it.
        return new Rect(width - MARGIN - 16, 7, 16, 16);
    }

    private Rect actionRect() {
        // The action button sits 26 px above the list bottom, inset 8 px in the details panel.
        return new Rect(detailsX + 8, listBottom() - 26, detailsW - 16, 18);
    }

    /**
     * Lays out the tab chips, dropping the counts when they do not fit
     * before the libraries toggle.
     */
    private List<Rect> tabRects(boolean[] withCounts) {
        // Tries labels with counts first, then without; the second pass always returns because it
        // accepts any width. The chosen mode goes back through withCounts so drawToolbar labels
        // chips the way they were measured.
        int start = listX + searchW + 6;
        int end = librariesRect().x() - 6;
        for (boolean counted : new boolean[]{true, false}) {
            List<Rect> rects = new ArrayList<>();
            int x = start;
            for (Tab t : Tab.values()) {
                int w = Ui.pillWidth(font, tabLabel(t, counted));
                rects.add(new Rect(x, TOOLBAR_Y, w, TOOLBAR_H));
                x += w + 3;
            }
            if (x - 3 <= end || !counted) {
                withCounts[0] = counted;
                return rects;
            }
        }
        throw new IllegalStateException();
    }

    private Component tabLabel(Tab t, boolean counted) {
        Component name = Component.translatable("lanvozo.tab." + t.name().toLowerCase(Locale.ROOT));
        // A count label adds a space and the number, such as "On 12"; a tab with no entry reads 0.
        return counted ? name.copy().append(" " + counts.getOrDefault(t, 0)) : name;
    }

    // -------------------------------------------------------------- drawing

    @Override
    protected void drawBackground(Gfx g, int mouseX, int mouseY, float partialTick) {
        // A vertical gradient over the whole screen behind everything draw paints.
        g.fillGradient(0, 0, width, height, 0xE80C0E11, 0xF416191E);
    }

    @Override
    protected void draw(Gfx g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // The frame delta in seconds is capped at 0.1 so a stall does not jump animations; the
        // first frame uses 1, so they start settled.
        float dt = lastFrame == 0 ? 1 : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;

        // A modal dialog or the profile panel takes the mouse away from the
        // screen underneath.
        boolean modal = dialog != null || profilesOpen;
        // An off-screen mouse position fails every hover test underneath a modal card.
        int mx = modal ? -10000 : mouseX;
        int my = modal ? -10000 : mouseY;

        drawHeader(g, mx, my);
        drawToolbar(g, mx, my);
        g.widget(search, mx, my, partialTick);
        drawList(g, mx, my, dt);
        if (detailsW > 0) drawDetails(g, mx, my, partialTick);
        drawFooter(g, mx, my, partialTick);

        // Each nextLayer puts what follows on top: the toast over the screen, the profile panel
        // over the toast, the dialog over everything.
        g.nextLayer();
        drawToast(g, mx, my, now);
        if (profilesOpen) {
            g.nextLayer();
            // The panel gets the real mouse unless a dialog is also open.
            int pmx = dialog == null ? mouseX : -10000;
            int pmy = dialog == null ? mouseY : -10000;
            drawProfiles(g, pmx, pmy, partialTick);
        }
        if (dialog != null) {
            g.nextLayer();
            drawDialog(g, mouseX, mouseY, partialTick);
        }
    }

    private void drawHeader(Gfx g, int mx, int my) {
        g.fill(0, 0, width, HEADER, 0x30000000);
        g.fill(0, HEADER, width, HEADER + 1, 0x1EFFFFFF);

        // Logo mark with a pulsing knob.
        float pulse = (float) (0.5 + 0.5 * Math.sin(System.nanoTime() / 600_000_000.0));
        Ui.capsule(g, MARGIN - 1, 9, 20, 12, Ui.withAlpha(0xFF6B8CFF, 96));
        Ui.capsule(g, MARGIN, 10, 18, 10, 0xFF6B8CFF);
        Ui.capsule(g, MARGIN + 1, 11, 16, 8, 0xFF141A33);
        // The pulse is sin(t / 0.6 s) mapped to 0 to 1, a period of about 3.8 s, and varies only
        // the halo's alpha from 48 to 112.
        Ui.capsule(g, MARGIN + 9, 11, 8, 8, Ui.withAlpha(0xFF3DEBA0, (int) (48 + 64 * pulse)));
        Ui.capsule(g, MARGIN + 10, 12, 6, 6, 0xFF3DEBA0);

        g.push();
        g.translate(MARGIN + 24, 9);
        g.scale(1.5f, 1.5f);
        g.text(font, title, 0, 0, 0xFFF3F5F7, false);
        g.pop();

        // The title is drawn at 1.5 times scale, so its width is scaled the same way before the
        // chips are placed after it.
        int x = MARGIN + 24 + (int) (font.width(title) * 1.5f) + 10;

        // The capability chip: is this session taking live swaps?
        boolean live = AgentBridge.canRedefine();
        // AgentBridge.canRedefine decides the chip; its tooltip adds the agent's problem text when
        // live switching is not available.
        Component chip = Component.translatable(live ? "lanvozo.chip.live" : "lanvozo.chip.restart");
        int chipColor = live ? 0xFF8AA4FF : 0xFFFBBF24;
        int chipW = Ui.pillWidth(font, chip) + 8;
        Ui.round(g, x, 8, chipW, 14, Ui.withAlpha(chipColor, 34));
        Ui.roundOutline(g, x, 8, chipW, 14, Ui.withAlpha(chipColor, 80));
        Ui.capsule(g, x + 6, 13, 4, 4, chipColor);
        g.text(font, chip, x + 14, 11, chipColor, false);
        if (Ui.inside(mx, my, x, 8, chipW, 14)) {
            Component modeText = Component.translatable(live ? "lanvozo.mode.live" : "lanvozo.mode.restart");
            if (!live && AgentBridge.problem() != null) {
                modeText = modeText.copy().append("\n\n")
                        .append(Component.translatable("lanvozo.mode.reason", AgentBridge.problem()));
            }
            tooltip(g, modeText, mx, my);
        }
        x += chipW + 6;

        // The profile chip: which saved set the game matches, one click away.
        Component profileLabel = activeProfile != null
                ? Component.translatable("lanvozo.profiles.active", activeProfile)
                : Component.translatable("lanvozo.profiles");
        // The profile label is cut to 110 px so a long profile name cannot push the help chip off.
        String profileText = "▤ " + font.plainSubstrByWidth(profileLabel.getString(), 110);
        int pw = font.width(profileText) + 12;
        // Recorded while drawing, so onClick tests the chip as last drawn; it stays null before
        // the first frame.
        profileChipRect = new Rect(x, 8, pw, 14);
        boolean profileHover = profileChipRect.contains(mx, my);
        int profileBg = activeProfile != null ? Ui.withAlpha(0xFF3DEBA0, profileHover ? 96 : 56)
                : (profileHover ? 0x34FFFFFF : 0x1CFFFFFF);
        Ui.round(g, x, 8, pw, 14, profileBg);
        g.text(font, profileText, x + 6, 11, activeProfile != null ? 0xFFF3F5F7 : 0xFFA3AAB4, false);
        if (profileHover) tooltip(g, Component.translatable("lanvozo.profiles.tooltip"), mx, my);
        x += pw;

        // The help chip: what the statuses mean and why a switch can be blocked.
        Rect help = helpRect();
        boolean helpHover = help.contains(mx, my);
        Ui.capsule(g, help.x(), help.y(), help.width(), help.height(),
                helpHover ? Ui.withAlpha(0xFF3DEBA0, 80) : 0x34FFFFFF);
        g.centeredText(font, "?", help.centerX() + 1, help.y() + 4, 0xFFF3F5F7);
        if (helpHover) tooltip(g, Component.translatable("lanvozo.help"), mx, my);

        // Totals at the far right, when there is room.
        int total = allRows.size();
        // Totals come from allRows, so they ignore the search and tabs but leave out hidden
        // libraries; locked and pending mods count as on.
        int off = (int) allRows.stream().filter(r -> r.state == ModSwitchService.State.OFF
                || r.state == ModSwitchService.State.OFF_LIVE).count();
        Component stats = Component.translatable("lanvozo.stats", total, total - off, off);
        int sx = help.x() - 8 - font.width(stats);
        // The totals are drawn only when they fit 8 px clear of the profile chip.
        if (sx > x + 8) g.text(font, stats, sx, 12, 0xFF747C87, false);
    }

    private void drawToolbar(Gfx g, int mx, int my) {
        boolean focused = search.isFocused();
        Ui.round(g, listX, TOOLBAR_Y, searchW, TOOLBAR_H, focused ? 0x3CFFFFFF : 0x26FFFFFF);
        if (focused) Ui.roundOutline(g, listX, TOOLBAR_Y, searchW, TOOLBAR_H, Ui.withAlpha(0xFF3DEBA0, 192));
        Ui.magnifier(g, listX + 5, TOOLBAR_Y + 5, focused ? 0xFF3DEBA0 : 0xFFA3AAB4);

        // The one-element array receives whether tabRects chose count labels.
        boolean[] counted = new boolean[1];
        List<Rect> tabs = tabRects(counted);
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = Tab.values()[i];
            Rect r = tabs.get(i);
            boolean hover = r.contains(mx, my);
            boolean selected = t == tab;
            int bg = selected ? Ui.withAlpha(0xFF3DEBA0, 44) : hover ? 0x34FFFFFF : 0x1CFFFFFF;
            // The pending tab's text takes the restart accent while it has entries, unless that
            // tab is selected.
            int fg = selected ? 0xFF3DEBA0
                    : t == Tab.PENDING && counts.getOrDefault(t, 0) > 0 ? 0xFFFBBF24
                    : hover ? 0xFFF3F5F7 : 0xFFA3AAB4;
            Ui.pill(g, font, tabLabel(t, counted[0]), r.x(), r.y(), TOOLBAR_H, bg, fg);
            if (selected) {
                Ui.roundOutline(g, r.x(), r.y(), r.width(), r.height(), Ui.withAlpha(0xFF3DEBA0, 112));
                g.fill(r.x() + 3, r.y() + r.height() - 2, r.x() + r.width() - 3, r.y() + r.height() - 1, 0xFF3DEBA0);
            }
        }

        Rect lib = librariesRect();
        boolean hover = lib.contains(mx, my);
        Ui.round(g, lib.x(), lib.y(), lib.width(), lib.height(), hover ? 0x34FFFFFF : 0x1CFFFFFF);
        // Tiny checkbox then label.
        int bx = lib.x() + 6;
        // A small checkbox: filled when libraries show, with a check mark drawn from four
        // single-pixel runs; hollow otherwise.
        int by = lib.y() + 5;
        Ui.round(g, bx, by, 8, 8, showLibraries ? 0xFF3DEBA0 : 0x40FFFFFF);
        if (!showLibraries) Ui.round(g, bx + 1, by + 1, 6, 6, 0xFF1A1D22);
        if (showLibraries) {
            g.fill(bx + 2, by + 4, bx + 3, by + 5, 0xFF07150F);
            g.fill(bx + 3, by + 5, bx + 4, by + 6, 0xFF07150F);
            g.fill(bx + 4, by + 2, bx + 5, by + 5, 0xFF07150F);
            g.fill(bx + 5, by + 1, bx + 6, by + 3, 0xFF07150F);
        }
        g.text(font, Component.translatable("lanvozo.libraries"), bx + 12, lib.y() + 5,
                showLibraries ? 0xFFF3F5F7 : 0xFFA3AAB4, false);
        if (hover) tooltip(g, Component.translatable("lanvozo.libraries.tooltip"), mx, my);
    }

    private static int fade(int color, float a) {
        // Scales the color's own alpha by a, clamped to 0 to 1; alpha 128 with a = 0.5 becomes 64.
        return Ui.withAlpha(color, Math.round((color >>> 24) * Math.max(0, Math.min(1, a))));
    }

    private void drawList(Gfx g, int mx, int my, float dt) {
        int top = listTop();
        int bottom = listBottom();
        // Cleared every frame so onClick never tests a reset button that is no longer drawn.
        emptyResetRect = null;
        if (rows.isEmpty()) {
            int h = Math.min(70, bottom - top);
            Ui.dashed(g, listX, top, listW, h, 0x34FFFFFF);
            g.centeredText(font, Component.translatable("lanvozo.empty"), listX + listW / 2,
                    top + h / 2 - 12, 0xFFA3AAB4);
            // The reset pill appears only when a text or tab filter could be hiding mods.
            if (!query.isEmpty() || tab != Tab.ALL) {
                Component reset = Component.translatable("lanvozo.empty.reset");
                int w = Ui.pillWidth(font, reset);
                emptyResetRect = new Rect(listX + (listW - w) / 2, top + h / 2 + 2, w, 16);
                boolean hover = emptyResetRect.contains(mx, my);
                Ui.pill(g, font, reset, emptyResetRect.x(), emptyResetRect.y(), 16,
                        hover ? Ui.withAlpha(0xFF3DEBA0, 112) : Ui.withAlpha(0xFF3DEBA0, 64), 0xFFF3F5F7);
            }
            return;
        }

        int cardW = cardWidth();
        // Seconds since the screen first opened, for the entrance animation.
        float elapsed = (System.nanoTime() - openedAt) / 1_000_000_000f;
        String q = query.trim().toLowerCase(Locale.ROOT);

        g.scissor(listX, top, listX + listW, bottom);
        boolean mouseInList = Ui.inside(mx, my, listX, top, listW, bottom - top);
        Row tooltipRow = null;
        // Tooltips are decided inside the clip but drawn after it closes, so they are not cut off;
        // a settings tooltip wins over a row tooltip.
        boolean settingsTooltip = false;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // The knob sits on the right for every row shown as on: on,
            // locked, and pending-on.
            float target = shownOn(r.state) ? 1 : 0;
            // A row seen for the first time starts at its target, so it does not animate in from
            // the wrong side.
            float knob = knobs.getOrDefault(r.mod.id(), target);
            // Eases toward the target at 14 per second: at dt 0.016 the knob covers about 22% of
            // the gap per frame and snaps once within 0.01. This runs before the off-screen skip,
            // so rows scrolled in show settled knobs.
            knob += (target - knob) * Math.min(1f, dt * 14f);
            if (Math.abs(target - knob) < 0.01f) knob = target;
            knobs.put(r.mod.id(), knob);

            int baseY = rowY(i);
            // Rows wholly outside the list area are not drawn.
            if (baseY + ROW_H < top || baseY > bottom) continue;
            // Staggered entrance: 35ms per row, 220ms each.
            float t = Math.max(0, Math.min(1, (elapsed - (float) Math.max(0, baseY - top) / PITCH * 0.035f) / 0.22f));
            // t is the entrance progress: each row waits 35 ms per row slot below the list top,
            // then takes 220 ms, so the row 87 px down starts after 0.105 s. Cubic easing starts
            // it 10 px low and fades it in.
            float ease = 1 - (1 - t) * (1 - t) * (1 - t);
            int y = baseY + Math.round((1 - ease) * 10);

            boolean selected = r.mod.id().equals(selectedId);
            // The hover test uses the unshifted row position, so it does not follow the entrance
            // offset.
            boolean hover = mouseInList && Ui.inside(mx, my, listX, baseY, cardW, ROW_H);
            float hoverAmount = hovers.getOrDefault(r.mod.id(), 0f);
            hoverAmount += ((hover ? 1f : 0f) - hoverAmount) * Math.min(1f, dt * 16f);
            hovers.put(r.mod.id(), hoverAmount);

            // The selected card has a fixed fill; others blend from idle to hover by the eased
            // amount.
            int cardColor = selected ? 0x6A1E4636 : Ui.lerp(0x3C2A2E35, 0x5C363B44, hoverAmount);
            Ui.round(g, listX, y, cardW, ROW_H, fade(cardColor, ease));
            if (selected) {
                Ui.roundOutline(g, listX, y, cardW, ROW_H, fade(Ui.withAlpha(0xFF3DEBA0, 160), ease));
            } else if (hoverAmount > 0.01f) {
                Ui.roundOutline(g, listX, y, cardW, ROW_H, fade(Ui.withAlpha(0xFFFFFFFF, Math.round(34 * hoverAmount)), ease));
            }
            g.fill(listX + 2, y + 6, listX + 4, y + ROW_H - 6, fade(r.color, ease));

            // mod tile
            drawIcon(g, r.mod, listX + 8, y + 4, 18);

            // name + sub label; filter term highlighted inside the name
            Rect tr = toggleRect(i);
            int textX = listX + 32;
            Rect sr = settingsRect(i);
            // The name and subtitle stop 6 px before the settings pill when present, otherwise
            // before the switch.
            int textMax = (sr != null ? sr.x() : tr.x()) - textX - 6;
            boolean dim = r.state == ModSwitchService.State.OFF
                    || r.state == ModSwitchService.State.OFF_LIVE;
            String name = font.plainSubstrByWidth(r.mod.name(), textMax);
            // The search match is highlighted inside the possibly shortened name; when shortening
            // cuts into the match, the highlight ends at the name's end.
            int at = q.isEmpty() ? -1 : name.toLowerCase(Locale.ROOT).indexOf(q);
            if (at >= 0) {
                int hx = textX + font.width(name.substring(0, at));
                int hw = font.width(name.substring(at, Math.min(name.length(), at + q.length())));
                g.fill(hx - 1, y + 4, hx + hw, y + 13, fade(Ui.withAlpha(0xFF3DEBA0, 88), ease));
            }
            g.text(font, name, textX, y + 5, fade(dim ? 0xFFA3AAB4 : 0xFFF3F5F7, ease), false);
            int subX = textX;
            // The lightning mark shows for live rows that are not locked, and the subtitle shifts
            // right past it.
            if (r.live && r.state != ModSwitchService.State.LOCKED) {
                g.text(font, "⚡", subX, y + 15, fade(0xFF8AA4FF, ease), false);
                subX += font.width("⚡") + 2;
            }
            boolean pendingRow = r.state == ModSwitchService.State.PENDING_OFF
                    || r.state == ModSwitchService.State.PENDING_ON;
            int subColor = pendingRow ? 0xFFFBBF24 : dim ? 0xFF747C87 : 0xFFA3AAB4;
            // The subtitle is shortened to the width left after the mark.
            String sub = font.plainSubstrByWidth(r.subtitle.getString(), textMax - (subX - textX));
            g.text(font, sub, subX, y + 15, fade(subColor, ease), false);

            // the toggle switch, colored by state
            boolean toggleHover = mouseInList && Ui.inside(mx, my,
                    tr.x() - 3, tr.y() - 4, tr.width() + 6, tr.height() + 8);
            int onColor = switch (r.state) {
                case LOCKED -> 0xFF4A5059;
                case PENDING_OFF, PENDING_ON -> 0xFFFBBF24;
                default -> 0xFF26B87C;
            };
            // The switch moves with the row's entrance offset. Its hover band is 3 px wider on
            // each side and 4 px taller above and below, the same band onClick tests.
            Ui.toggle(g, tr.x(), tr.y() + (y - baseY), knob, onColor,
                    r.state == ModSwitchService.State.LOCKED, r.active, toggleHover);

            // the settings pill shrinks to an icon when the row is too narrow
            if (sr != null) {
                // The pill follows the entrance offset too; hovering it sets the settings tooltip
                // for after the clip.
                boolean settingsHover = mouseInList && sr.contains(mx, my);
                Ui.pill(g, font, settingsLabel(compactSettings()), sr.x(), sr.y() + (y - baseY), sr.height(),
                        fade(settingsHover ? Ui.withAlpha(0xFF3DEBA0, 96) : 0x34FFFFFF, ease),
                        fade(0xFFF3F5F7, ease));
                if (settingsHover) settingsTooltip = true;
            }

            // A row tooltip shows over the switch, or over the text area only when the row has
            // reasons.
            if (toggleHover || (hover && Ui.inside(mx, my, textX, baseY, textMax, ROW_H)
                    && !r.reasons.isEmpty())) {
                tooltipRow = r;
            }
        }
        g.endScissor();

        int max = maxScroll();
        if (max > 0) {
            int trackH = bottom - top;
            // The thumb is trackH squared over (trackH + max), at least 16 px: a 149 px track with
            // max 138 gives 22201 / 287 = 77 px, and it moves by the fraction scroll / max.
            int thumbH = Math.max(16, trackH * trackH / (trackH + max));
            int thumbY = top + (int) ((trackH - thumbH) * (scroll / max));
            boolean barHover = Ui.inside(mx, my, listX + listW - 6, top, 8, trackH);
            Ui.round(g, listX + listW - 3, top, 3, trackH, 0x1CFFFFFF);
            g.fill(listX + listW - 3, thumbY, listX + listW, thumbY + thumbH,
                    barHover ? 0xFF3DEBA0 : 0x60FFFFFF);
        }

        if (settingsTooltip) {
            tooltip(g, Component.translatable("lanvozo.tooltip.settings"), mx, my);
        } else if (tooltipRow != null) {
            tooltip(g, tooltipRow.tooltip, mx, my);
        }
    }

    /**
     * Rows drawn with the knob on the right: on, locked and pending-on; pending-off draws as off.
     */
    private static boolean shownOn(ModSwitchService.State s) {
        return s == ModSwitchService.State.ON || s == ModSwitchService.State.LOCKED
                || s == ModSwitchService.State.PENDING_ON;
    }

    /** The mod's real icon when the jar ships one, else a colored monogram. */
    private void drawIcon(Gfx g, ModInfo mod, int x, int y, int size) {
        // ModIcons supplies the jar's image when it has one; its source size is passed so the
        // image fits the tile.
        Optional<ModIcons.Icon> icon = ModIcons.get(mod);
        if (icon.isPresent()) {
            ModIcons.Icon i = icon.get();
            g.image(i.id(), x, y, size, i.width(), i.height());
            return;
        }
        // Without an icon the tile color comes from the id's hash; floorMod keeps negative hashes
        // in 0 to 5, so the same id always gets the same color.
        int hue = Math.floorMod(mod.id().hashCode(), 6);
        int[] colors = {0xFF5B7CF0, 0xFF0E9FD8, 0xFF13A97A, 0xFFE0920B, 0xFFDB4A8E, 0xFF8360E8};
        Ui.round(g, x, y, size, size, colors[hue]);
        String letter = mod.name().isEmpty() ? "?" : mod.name().substring(0, 1).toUpperCase(Locale.ROOT);
        // The letter is drawn only on tiles of at least 12 px; smaller tiles show just the color.
        if (size >= 12) g.centeredText(font, letter, x + size / 2, y + (size - 8) / 2, 0xFFFFFFFF);
    }

    // The graph the rows were built from; tick rebuilds when it changes.
    private ModGraph shownGraph;

    private void drawDetails(Gfx g, int mx, int my, float partialTick) {
        int top = listTop();
        int bottom = listBottom();
        Ui.round(g, detailsX, top, detailsW, bottom - top, 0x50191C21);
        Ui.roundOutline(g, detailsX, top, detailsW, bottom - top, 0x1EFFFFFF);

        Row r = selectedRow();
        // With nothing selected both buttons hide, so nothing can act on a stale row.
        if (r == null) {
            this.actionButton.visible = false;
            settingsButton.visible = false;
            g.textWithWordWrap(font, Component.translatable("lanvozo.details.empty"),
                    detailsX + 10, top + 10, detailsW - 20, 0xFFA3AAB4);
            return;
        }

        int x = detailsX + 8;
        int w = detailsW - 16;
        Rect action = actionRect();
        boolean settings = showsSettings(r);
        // Leave room above the action for the settings button, so the
        // description and lists give way to it rather than run beneath it.
        int limit = action.y() - 4 - (settings ? 20 : 0);
        // Everything above the buttons is clipped at limit, 20 px higher when the settings button
        // shows.
        g.scissor(detailsX, top, detailsX + detailsW, limit);
        int y = top + 8;

        drawIcon(g, r.mod, x, y, 24);
        int nx = x + 30;
        int nameW = w - 30;
        // Wrap the name over up to two lines.
        List<FormattedCharSequence> name = font.split(Component.literal(r.mod.name()), nameW);
        // The name wraps over at most two lines, with the version under it; y then moves at least
        // 30 px below the top to clear the icon.
        int ny = y + 1;
        for (int i = 0; i < Math.min(2, name.size()); i++) {
            g.text(font, name.get(i), nx, ny, 0xFFF3F5F7, false);
            ny += 10;
        }
        g.text(font, font.plainSubstrByWidth(r.mod.version(), nameW), nx, ny + 1, 0xFF747C87, false);
        y = Math.max(y + 30, ny + 16);

        g.fill(detailsX + 1, y - 6, detailsX + detailsW - 1, y - 5, 0x1EFFFFFF);

        // status chips: the enabled state, plus the live loading capability
        Component status = Component.translatable("lanvozo.status."
                + r.state.name().toLowerCase(Locale.ROOT));
        // Ui.pill returns its width, so the live badge is placed 4 px after the status pill.
        int pw = Ui.pill(g, font, Component.literal("● ").append(status), x, y, 14,
                Ui.withAlpha(r.color, 42), r.color);
        if (r.live && r.state != ModSwitchService.State.LOCKED) {
            Ui.pill(g, font, Component.literal("⚡ ").append(Component.translatable("lanvozo.badge.live")),
                    x + pw + 4, y, 14, Ui.withAlpha(0xFF8AA4FF, 34), 0xFF8AA4FF);
        }
        y += 20;

        // switching preview: one line, then the reasons when there are any
        y = section(g, Component.translatable("lanvozo.details.switching"), x, y);
        Component how;
        int howColor;
        // The first matching case wins: locked rows repeat their lock tooltip, then live, then not
        // clickable, and otherwise a restart.
        if (r.state == ModSwitchService.State.LOCKED) {
            how = r.tooltip;
            howColor = 0xFF9097A3;
        } else if (r.live) {
            how = Component.translatable("lanvozo.details.live");
            howColor = 0xFF8AA4FF;
        } else if (!r.active) {
            how = Component.translatable("lanvozo.details.cannot");
            howColor = 0xFFF87171;
        } else {
            how = Component.translatable("lanvozo.details.restart");
            howColor = 0xFFFBBF24;
        }
        y = wrap(g, how, x, y, w, howColor, 3);
        List<String> friendly = friendlyList(r.reasons);
        // At most three distinct reasons, each wrapping to at most three lines.
        for (String reason : friendly.subList(0, Math.min(3, friendly.size()))) {
            y = wrap(g, Component.literal("• " + reason), x, y, w, 0xFFA3AAB4, 3);
        }

        // about / dependencies / required by: up to four wrapped lines each,
        // fixed order so rows never jump as you move the selection
        y += 5;
        // A null or blank description is replaced by a translated placeholder.
        String description = r.mod.description() == null || r.mod.description().isBlank()
                ? Component.translatable("lanvozo.details.no_description").getString()
                : r.mod.description();
        ModGraph graph = LanvoZo.fallback().graph();
        List<Component[]> sections = List.of(
                new Component[]{Component.translatable("lanvozo.details.about"),
                        Component.literal(description)},
                new Component[]{Component.translatable("lanvozo.details.needs"),
                        Component.literal(modNames(graph.dependenciesOf(r.mod.id())))},
                new Component[]{Component.translatable("lanvozo.details.needed_by"),
                        Component.literal(modNames(graph.dependentsOf(r.mod.id())))});
        for (Component[] s : sections) {
            // A section is skipped along with all after it once its title and one line no longer
            // fit above limit; each gets up to four lines of the space left.
            if (y + 11 + 10 > limit) break;
            y = section(g, s[0], x, y);
            int lines = Math.max(1, Math.min(4, (limit - y) / 10));
            y = wrap(g, s[1], x, y, w, 0xFFA3AAB4, lines) + 5;
        }
        g.endScissor();

        // the action button stays fixed at the panel bottom
        actionButton.visible = true;
        // Placed, labelled and styled every frame from the selected row, so it always describes
        // that row.
        actionButton.setX(action.x());
        actionButton.setY(action.y());
        actionButton.setWidth(action.width());
        // The switch names all six states and has no default.
        actionButton.setMessage(switch (r.state) {
            case ON -> Component.translatable("lanvozo.action.disable");
            case OFF, OFF_LIVE -> Component.translatable("lanvozo.action.enable");
            case PENDING_OFF, PENDING_ON -> Component.translatable("lanvozo.action.undo");
            case LOCKED -> Component.translatable("lanvozo.action.locked");
        });
        actionButton.setKind(switch (r.state) {
            case OFF, OFF_LIVE -> StyledButton.Kind.PRIMARY;
            case PENDING_OFF, PENDING_ON -> StyledButton.Kind.WARNING;
            default -> StyledButton.Kind.NEUTRAL;
        });
        // This is where the button becomes active again after a dialog or the profile panel
        // closes; a row that is not active keeps it disabled.
        actionButton.active = r.active && dialog == null && !profilesOpen;
        g.widget(actionButton, mx, my, partialTick);

        settingsButton.visible = settings;
        if (settings) {
            settingsButton.setX(action.x());
            settingsButton.setY(action.y() - 20);
            settingsButton.setWidth(action.width());
            // The panel is wide enough here to print the word itself.
            settingsButton.setMessage(settingsLabel(false));
            settingsButton.active = dialog == null && !profilesOpen;
            g.widget(settingsButton, mx, my, partialTick);
        }
    }

    /**
     * The game, Java and the loader are left out of dependency lists; an empty result reads as the
     * translated none text.
     */
    private String modNames(List<String> ids) {
        List<String> shown = new ArrayList<>();
        for (String id : ids) {
            if (id.equals("minecraft") || id.equals("java") || id.equals("fabricloader")) continue;
            shown.add(displayName(id));
        }
        return shown.isEmpty() ? Component.translatable("lanvozo.details.none").getString()
                : String.join(", ", shown);
    }

    /**
     * Draws a small accent bar and a bold title, and returns the y 11 px lower for the body.
     */
    private int section(Gfx g, Component title, int x, int y) {
        g.fill(x, y + 1, x + 2, y + 8, Ui.withAlpha(0xFF3DEBA0, 176));
        g.text(font, title.copy().withStyle(s -> s.withBold(true)), x + 5, y, 0xFF747C87, false);
        return y + 11;
    }

    /**
     * Draws at most maxLines wrapped lines, 10 px each, and returns the y after the last one
     * drawn.
     */
    private int wrap(Gfx g, Component text, int x, int y, int w, int color, int maxLines) {
        List<FormattedCharSequence> lines = font.split(text, w);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            g.text(font, lines.get(i), x, y, color, false);
            y += 10;
        }
        return y;
    }

    private void drawFooter(Gfx g, int mx, int my, float partialTick) {
        int fy = height - FOOTER;
        // The pending bar sits 4 px above the footer line, across the full width inside the
        // margins.
        if (pending) {
            int py = fy - PENDING_BAR - 4;
            Ui.round(g, listX, py, width - MARGIN * 2, PENDING_BAR, Ui.withAlpha(0xFFFBBF24, 38));
            g.fill(listX, py + 3, listX + 2, py + PENDING_BAR - 3, 0xFFFBBF24);
            g.text(font, Component.literal("⟳ ").append(Component.translatable("lanvozo.restart_hint")),
                    listX + 8, py + 4, 0xFFFBBF24, false);
            Component quit = Component.translatable("lanvozo.quit_game");
            int qw = font.width(quit) + 14;
            // The quit button sits inside the pending bar at its right; onClick tests this rect.
            quitRect = new Rect(width - MARGIN - qw - 2, py + 2, qw, PENDING_BAR - 4);
            // Hover is also off while a dialog is up, matching onClick, which lets the dialog take
            // every click.
            boolean hover = quitRect.contains(mx, my) && dialog == null;
            Ui.round(g, quitRect.x(), quitRect.y(), quitRect.width(), quitRect.height(),
                    Ui.withAlpha(0xFFFBBF24, hover ? 112 : 56));
            g.text(font, quit, quitRect.x() + 7, py + 4, hover ? 0xFF1A1405 : 0xFFFBBF24, false);
            if (hover) tooltip(g, Component.translatable("lanvozo.quit_game.tooltip"), mx, my);
        } else {
            quitRect = null;
        }

        g.fill(0, fy, width, fy + 1, 0x1EFFFFFF);
        Rect done = doneRect();
        g.widget(doneButton, mx, my, partialTick);
        g.widget(modrinthButton, mx, my, partialTick);
        g.widget(discordButton, mx, my, partialTick);
        g.widget(optionsButton, mx, my, partialTick);

        // The drop hint fills the space between the list's left edge and the options button, and
        // shows only when that is at least 40 px wide.
        int dropW = optionsRect().x() - listX - 6;
        if (dropW >= 40) {
            Ui.dashed(g, listX, done.y(), dropW, done.height(), 0x34FFFFFF);
            Component hint = Component.translatable(AgentBridge.canRedefine()
                    ? "lanvozo.drop.hint" : "lanvozo.drop.hint_restart");
            g.text(font, font.plainSubstrByWidth("↓ " + hint.getString(), dropW - 12),
                    listX + 7, done.y() + 6, 0xFF747C87, false);
        }
    }

    private void drawToast(Gfx g, int mx, int my, long now) {
        // Cleared first so a hidden or expired toast leaves no clickable undo.
        toastUndoRect = null;
        if (toastText == null) return;
        long age = now - toastAt;
        if (age > TOAST_NANOS) {
            toastText = null;
            return;
        }
        // Fades in over 150 ms and out over the last 400 ms; at an age of 4.8 s, out is 0.2 / 0.4
        // = 0.5.
        float in = Math.min(1, age / 150_000_000f);
        float out = Math.min(1, (TOAST_NANOS - age) / 400_000_000f);
        float a = Math.min(in, out);

        Component undo = Component.translatable("lanvozo.action.undo");
        int textW = font.width(toastText);
        int undoW = toastUndo == null ? 0 : font.width(undo) + 16;
        // The width fits icon, text and undo button, but never more than the window width minus
        // 20; long text is then cut.
        int w = Math.min(width - 20, 22 + textW + undoW + 8);
        int h = 20;
        int x = (width - w) / 2;
        // The toast floats 4 px above the pending bar or the footer, and rises 8 px as it fades
        // in.
        int baseY = (pending ? height - FOOTER - PENDING_BAR - 8 : height - FOOTER - 4) - h - 4;
        int y = baseY + Math.round((1 - in) * 8);

        Ui.round(g, x, y + 2, w, h, fade(0x70000000, a));
        Ui.round(g, x, y, w, h, fade(0xF2202329, a));
        Ui.roundOutline(g, x, y, w, h, fade(Ui.withAlpha(toastColor, 128), a));
        Ui.capsule(g, x + 7, y + 6, 8, 8, fade(toastColor, a));
        g.fill(x + 9, y + 10, x + 10, y + 11, fade(0xFF07150F, a));
        g.fill(x + 10, y + 11, x + 11, y + 12, fade(0xFF07150F, a));
        g.fill(x + 11, y + 8, x + 12, y + 11, fade(0xFF07150F, a));
        int maxText = w - 22 - undoW - 8;
        g.text(font, font.plainSubstrByWidth(toastText.getString(), maxText), x + 20, y + 6,
                fade(0xFFF3F5F7, a), false);
        if (toastUndo != null) {
            // Recorded only when an undo exists, which is what keeps the undo call in onClick
            // non-null.
            toastUndoRect = new Rect(x + w - undoW - 4, y + 3, undoW, h - 6);
            boolean hover = toastUndoRect.contains(mx, my);
            Ui.round(g, toastUndoRect.x(), toastUndoRect.y(), toastUndoRect.width(), toastUndoRect.height(),
                    fade(hover ? 0x34FFFFFF : 0x1CFFFFFF, a));
            g.text(font, undo, toastUndoRect.x() + 8, y + 6, fade(0xFF3DEBA0, a), false);
        }
    }

    private void tooltip(Gfx g, Component text, int mx, int my) {
        // Tooltips wrap at 220 px.
        g.tooltip(font, font.split(text, 220), mx, my);
    }

    private Row selectedRow() {
        // Searches only the filtered rows, so a selection hidden by the filter gives null.
        for (Row r : rows) if (r.mod.id().equals(selectedId)) return r;
        return null;
    }

    // ---------------------------------------------------------------- input

    @Override
    protected boolean onClick(Click event) {
        // While a dialog is up, only its buttons answer.
        if (dialog != null) {
            // A copy is looped over because a button's action may close or replace the dialog,
            // which changes dialogButtons during the loop.
            for (StyledButton b : List.copyOf(dialogButtons)) {
                if (clickWidget(b, event)) return true;
            }
            return true; // a click outside the dialog is not a close
        }
        if (profilesOpen) {
            // A click outside the panel dismisses it; inside, only its own
            // widgets answer, and nothing reaches the manager behind.
            int[] box = profilesBox();
            // Clicks are tested against the card's rect; those inside go only to the panel's own
            // widgets.
            if (!Ui.inside(event.x(), event.y(), box[0], box[1], box[2], box[3])) {
                closeProfiles();
                return true;
            }
            superClick(event);
            return true;
        }
        double mx = event.x();
        double my = event.y();
        // The custom hit areas come before the widgets: profile chip, quit button, toast undo.
        if (event.button() == Keys.MOUSE_LEFT && profileChipRect != null
                && profileChipRect.contains(mx, my)) {
            click();
            openProfiles();
            return true;
        }
        if (event.button() == Keys.MOUSE_LEFT && quitRect != null
                && quitRect.contains(mx, my)) {
            click();
            // The volatile override is read once, so the check and the call use the same value;
            // without one the client stops.
            Runnable quit = quitOverride;
            if (quit != null) quit.run();
            else minecraft.stop();
            return true;
        }
        if (event.button() == Keys.MOUSE_LEFT && toastUndoRect != null
                && toastUndoRect.contains(mx, my)) {
            // The undo is taken before the toast is cleared; the rect is only set when toastUndo
            // is non-null, so undo cannot be null here.
            Runnable undo = toastUndo;
            toastText = null;
            toastUndo = null;
            click();
            undo.run();
            return true;
        }
        // Widgets such as the search box and footer buttons get the click before the list and
        // toolbar areas.
        if (superClick(event)) return true;

        if (event.button() != Keys.MOUSE_LEFT) return false;
        // Reset switches back to ALL and empties the search box, whose responder refilters.
        if (emptyResetRect != null && emptyResetRect.contains(mx, my)) {
            click();
            tab = Tab.ALL;
            search.setValue("");
            return true;
        }
        // Showing or hiding libraries rebuilds from a fresh scan.
        if (librariesRect().contains(mx, my)) {
            click();
            showLibraries = !showLibraries;
            rebuildRows();
            return true;
        }
        // Hit rects are worked out the same way drawToolbar did, so they match what is drawn.
        boolean[] counted = new boolean[1];
        List<Rect> tabs = tabRects(counted);
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).contains(mx, my)) {
                click();
                tab = Tab.values()[i];
                scroll = 0;
                applyFilter();
                return true;
            }
        }

        int top = listTop();
        int bottom = listBottom();
        if (Ui.inside(mx, my, listX, top, listW, bottom - top)) {
            int max = maxScroll();
            // A click in the 5 px scrollbar strip jumps proportionally: halfway down the list
            // jumps to max / 2.
            if (max > 0 && mx >= listX + listW - 5) {
                scroll = (my - top) / (bottom - top) * max;
                clampScroll();
                return true;
            }
            for (int i = 0; i < rows.size(); i++) {
                Row r = rows.get(i);
                int y = rowY(i);
                // Only the row under the mouse counts; within it the settings pill is tried first,
                // then the padded switch, then a double click on an active row.
                if (!Ui.inside(mx, my, listX, y, cardWidth(), ROW_H)) continue;
                selectedId = r.mod.id();
                Rect t = toggleRect(i);
                Rect s = settingsRect(i);
                if (s != null && s.contains(mx, my)) {
                    openSettings(r);
                } else if (r.active && Ui.inside(mx, my,
                        t.x() - 3, t.y() - 4, t.width() + 6, t.height() + 8)) {
                    click();
                    requestToggle(r.mod.id());
                } else if (event.doubleClick() && r.active) {
                    requestToggle(r.mod.id());
                }
                // Any click on a row selects it and is consumed, even when it toggles nothing.
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onDrag(Click event, double dx, double dy) {
        // With the panel open, drags go only to the base handler for the panel's widgets.
        if (dialog != null) return true; // eat the drag like the click
        if (profilesOpen) return superDrag(event, dx, dy);
        int max = maxScroll();
        int top = listTop();
        int bottom = listBottom();
        // The drag band runs from 6 px inside the right edge to 2 px beyond it, wider than the
        // click strip, so a drag that drifts slightly still scrolls.
        if (max > 0 && event.x() >= listX + listW - 6 && event.x() <= listX + listW + 2) {
            scroll = (event.y() - top) / (bottom - top) * max;
            clampScroll();
            return true;
        }
        return superDrag(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // One wheel notch moves the profile list by one row pitch, clamped to its range.
        if (profilesOpen && dialog == null) {
            profileScroll = Math.max(0, Math.min(profileScroll - scrollY * PROFILE_PITCH, profileMaxScroll()));
            return true;
        }
        if (dialog == null) {
            if (Ui.inside(mx, my, listX, listTop(), listW, listBottom() - listTop())) {
                // Over the list, one notch moves one row pitch, 29 px.
                scroll -= scrollY * PITCH;
                clampScroll();
                return true;
            }
        }
        // Swallow scrolling behind a dialog.
        return dialog != null || super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    protected boolean onKey(Key event) {
        // The dialog takes keys first, then the panel, then the screen's own shortcuts.
        int key = event.key();
        if (dialog != null) {
            // Escape closes the dialog; other keys go to its focused button through the base
            // handler.
            if (key == Keys.ESCAPE) { closeDialog(); return true; }
            return superKey(event);
        }
        if (profilesOpen) {
            if (key == Keys.ESCAPE) { closeProfiles(); return true; }
            // Enter in the name box saves, the same as the save button.
            if ((key == Keys.ENTER || key == Keys.KP_ENTER) && getFocused() == profileName) {
                saveProfile();
                return true;
            }
            return superKey(event);
        }
        // Ctrl+P opens profiles and Ctrl+F focuses search.
        if (event.control() && key == Keys.P) { openProfiles(); return true; }
        if (event.control() && key == Keys.F) { setFocused(search); return true; }
        // The first Escape only clears a non-empty search; with the box empty it goes on to the
        // base handler.
        if (key == Keys.ESCAPE && !query.isEmpty()) {
            search.setValue("");
            return true;
        }
        if ((key == Keys.DOWN || key == Keys.UP) && !rows.isEmpty()) {
            // Up and down move from the selected row, or from the first row when the selection is
            // not shown. The index is clamped, so pressing past either end stays put.
            int index = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).mod.id().equals(selectedId)) index = i;
            }
            index = Math.max(0, Math.min(rows.size() - 1,
                    index + (key == Keys.DOWN ? 1 : -1)));
            selectedId = rows.get(index).mod.id();
            // Scrolls just enough to reveal the row: row 10 sits at 290 px, and with 149 px
            // visible and scroll 0 the scroll becomes 290 + 26 - 149 = 167, then is clamped.
            int y = index * PITCH;
            int visible = listBottom() - listTop();
            if (y < scroll) scroll = y;
            else if (y + ROW_H > scroll + visible) scroll = y + ROW_H - visible;
            clampScroll();
            return true;
        }
        // Enter on a focused button is left to that button; elsewhere it toggles the selected row
        // when that row is active.
        boolean onButton = getFocused() instanceof Button;
        if (!onButton && (key == Keys.ENTER || key == Keys.KP_ENTER)
                && selectedRow() != null && selectedRow().active) {
            requestToggle(selectedId);
            return true;
        }
        return superKey(event);
    }

    private void click() {
        // Plays the standard UI click sound.
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    // ---------------------------------------------------------- test peeks

    public void setQuery(String text) {
        // Goes through the search box so its responder updates the query and filter as typing
        // would.
        search.setValue(text);
    }

    /**
     * Where a row's toggle sits right now, for simulating the click. The rect
     * moves when the GUI scale or window size changes, so a test has to ask
     * rather than hard code coordinates.
     */
    public Optional<Rect> toggleBounds(String modId) {
        // The rect reflects the current scroll and may lie outside the visible list.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).mod.id().equals(modId)) return Optional.of(toggleRect(i));
        }
        return Optional.empty();
    }

    public Optional<ModSwitchService.State> shownState(String modId) {
        // Returns the state stamped at build time, as the row shows it, not the service's live
        // value.
        return rows.stream().filter(r -> r.mod.id().equals(modId)).findFirst()
                .map(Row::state);
    }

    public int visibleRows() {
        // Counts the filtered rows, not allRows.
        return rows.size();
    }

    public List<String> lastErrors() {
        return lastErrors;
    }

    public ModSwitchService.AddReport lastDrop() {
        return lastDrop;
    }

    public boolean profilesOpen() {
        return profilesOpen;
    }

    /** Where the Apply button of the named profile sits, when it is visible. */
    public Optional<Rect> profileApplyBounds(String name) {
        // Positions come from the last drawProfiles frame; before that, or when scrolled out, the
        // button is not visible and nothing is returned.
        for (int i = 0; i < profileList.size() && i < profileButtons.size(); i++) {
            StyledButton b = profileButtons.get(i)[0];
            if (!profileList.get(i).name().equals(name) || !b.visible) continue;
            return Optional.of(new Rect(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
        }
        return Optional.empty();
    }

    public Optional<Rect> toastUndoBounds() {
        return Optional.ofNullable(toastUndoRect);
    }

    public Optional<String> shownProfile() {
        return Optional.ofNullable(activeProfile);
    }

    public boolean dialogOpen() {
        return dialog != null;
    }

    /** The dialog's text, for asserting what the user was just shown. */
    public String dialogText() {
        // The title, each line, then each chip's display name, separated by newlines; empty when
        // no dialog is open.
        if (dialog == null) return "";
        StringBuilder s = new StringBuilder(dialog.title().getString());
        for (Component line : dialog.lines()) s.append('\n').append(line.getString());
        for (String id : dialog.mods()) s.append('\n').append(displayName(id));
        return s.toString();
    }

    /**
     * Points a robot could click: every visible row's switch and name, the
     * floating rects, the tabs and every visible widget.
     */
    public List<int[]> testTargets() {
        // Row targets are the switch centre and a point 40 px into the row; rows partly scrolled
        // out still count when any of them is in the list area.
        List<int[]> out = new ArrayList<>();
        int top = listTop();
        int bottom = listBottom();
        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            if (y + ROW_H < top || y > bottom) continue;
            Rect t = toggleRect(i);
            out.add(new int[]{t.x() + t.width() / 2, t.y() + t.height() / 2});
            // The name area sits left of the switch, inside the list.
            out.add(new int[]{listX + 40, y + ROW_H / 2});
        }
        // These rects come from the last drawn frame and are skipped while null.
        for (Rect r : new Rect[]{profileChipRect, toastUndoRect, emptyResetRect, quitRect}) {
            if (r != null) out.add(new int[]{r.x() + r.width() / 2, r.y() + r.height() / 2});
        }
        for (Rect r : tabRects(new boolean[1])) {
            out.add(new int[]{r.x() + r.width() / 2, r.y() + r.height() / 2});
        }
        // Whatever widget is actually clickable.
        for (GuiEventListener child : children()) {
            // Every visible widget counts, including ones disabled by a modal layer.
            if (child instanceof AbstractWidget w && w.visible) {
                out.add(new int[]{w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2});
            }
        }
        return out;
    }

    /** Whether the Discord button is shown. */
    public boolean hasDiscordButton() {
        // Null before init runs.
        return discordButton != null && discordButton.visible;
    }

    public String toastText() {
        // An empty string stands for no toast; an expired toast is cleared only by drawing.
        return toastText == null ? "" : toastText.getString();
    }
}

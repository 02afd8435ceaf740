/*
 * Runs a Minecraft client screen that searches Modrinth, lists the results, shows one project at a
 * time in a side panel, and installs mods or stages updates. init builds the search box and Back
 * button, then starts the first search, the category fetch and the installed-jar scan. Each draw
 * fires any debounced search, pulls the next page when the list nears its end, and rebuilds the
 * per-frame click targets in hot. Every ModrinthClient result returns to the client thread through
 * minecraft.execute, and generation counters drop answers that are no longer current. The installs
 * and updateStates maps, keyed by project id, drive the row buttons, and the installed map is
 * rescanned after every install and update.
 */
package dev.lanvozo.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.client.ClientCompat;
import dev.lanvozo.client.Keys;
import dev.lanvozo.client.mc.ClientApi;
import dev.lanvozo.client.mc.Gfx;
import dev.lanvozo.client.mc.McScreen;
import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.live.ModAdder;
import dev.lanvozo.core.modrinth.ModrinthClient;
import dev.lanvozo.core.modrinth.OpenUrl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Modrinth browser: search mods, read their details in a side panel, and install them live or
 * for the next restart.
 *
 * <p>Two tabs: <b>Browse</b> (search, sort, categories, details) and <b>Updates</b> — installed jars
 * with an update available on Modrinth. An update stages the new jar and replaces the old one after
 * the game exits; its missing dependencies are added right away.
 *
 * <p>The detail panel sits at the right edge (about 40% of the window); below {@link #COVER_WIDTH}
 * it covers the whole window instead. Esc closes the panel, then the screen.
 */
public final class ModrinthScreen extends McScreen {
	/**
	 * Layout in pixels: TOOLBAR_Y is the top of the tab and search row, CHIP_ROW_Y is the top of the
	 * sort and chip row, and each list row takes PITCH = 34 + 3 = 37 px including its gap.
	 */
	private static final int MARGIN = 8, TOOLBAR_Y = 30, TOOLBAR_H = 18, CHIP_ROW_Y = 52, CHIP_H = 14;
	/**
	 * PAGE is how many hits one search request asks for; later pages start at an offset of
	 * hits.size().
	 */
	private static final int FOOTER = 28, ROW_H = 34, PITCH = ROW_H + 3, PAGE = 20;
	/** Quiet period before a keystroke triggers the search. */
	private static final long SEARCH_DELAY_NS = 350_000_000L;
	/** Below this window width the detail panel covers the whole screen instead of overlaying
	 *  its right side. */
	private static final int COVER_WIDTH = 520;
	/** Second click must come at least this long after the first — a double-click only arms,
	 *  while a slow, deliberate second click installs. */
	private static final long ARM_MIN_NANOS = 350_000_000L;
	/** First click stays armed for this long before expiring. */
	private static final long ARM_MAX_NANOS = 4_000_000_000L;

	/**
	 * The screen that onClose returns to.
	 */
	private final Screen parent;
	/** Armed installs: project id → time of the arming click. With the confirmation setting on, a
	 *  row's button first <em>arms</em> and a second click — from {@link #ARM_MIN_NANOS} to
	 *  {@link #ARM_MAX_NANOS} later — actually downloads; with it off, one click installs. */
	private final Map<String, Long> armed = new HashMap<>();

	/**
	 * Rebuilt on every init; the query field holds its text, so the text survives a resize.
	 */
	private EditBox search;
	private StyledButton backButton;

	/**
	 * The active tab decides which list, scroll value and state map the shared layout and input
	 * code read.
	 */
	private Tab tab = Tab.BROWSE;
	// Browse state
	private String query = "";
	/**
	 * An empty string selects the "All" chip, which chipNames always puts first.
	 */
	private String category = "";
	private ModrinthClient.Sort sort = ModrinthClient.Sort.RELEVANCE;
	/**
	 * Hits gather across pages and are cleared only by runSearch.
	 */
	private final List<ModrinthClient.Hit> hits = new ArrayList<>();
	/**
	 * Replaced on the client thread once the category request completes; init requests it again
	 * only while it is still empty.
	 */
	private volatile List<String> categories = List.of();
	/**
	 * Horizontal offset of the chip strip in pixels; drawToolbar clamps it each frame, so the
	 * click handlers may push it past either end.
	 */
	private double chipScroll;
	/**
	 * -1 means no page has arrived for the current search. init uses this, together with loading,
	 * to decide whether a search is needed.
	 */
	private int total = -1;
	/**
	 * Set by loadPage and cleared only by the callback of the current generation.
	 */
	private boolean loading;
	private String error;
	/**
	 * nanoTime deadline of a pending debounced search; 0 means none is pending.
	 */
	private long searchAt;
	/**
	 * Raised by every runSearch; a page callback whose captured value differs is ignored.
	 */
	private int generation;
	/**
	 * Pixel scroll of the Browse list; the Updates list keeps its own value in updatesScroll.
	 */
	private double scroll;
	/**
	 * Per-project install outcome. installNotes holds the error or restart text that the button
	 * tooltip shows.
	 */
	private final Map<String, Install> installs = new ConcurrentHashMap<>();
	private final Map<String, String> installNotes = new ConcurrentHashMap<>();
	// Updates state
	private final Map<String, Install> updateStates = new ConcurrentHashMap<>();
	private final Map<String, String> updateNotes = new ConcurrentHashMap<>();
	/** Installed project id → its jar, refreshed after every install and update; decides whether a
	 *  search result renders as "Installed" and is passed to every fetch. */
	private volatile Map<String, Path> installed = Map.of();
	/**
	 * IDLE until the Updates tab is first opened; tabLabel shows the count only in DONE.
	 */
	private UpdatesState updatesState = UpdatesState.IDLE;
	private List<ModrinthClient.Update> updates = List.of();
	private String updatesError;
	private double updatesScroll;

	// Toast + detail panel
	private Component toast;
	private int toastColor;
	private long toastAt;
	/**
	 * Null means the detail panel is closed, and panelW is then 0.
	 */
	private Sel selected;
	/**
	 * The loaded details for selected, or null while loading or after a failure.
	 */
	private ModrinthClient.Details details;
	private String detailError;
	private boolean detailLoading;
	/**
	 * Raised by openDetail and closeDetail so a late details response for an earlier selection is
	 * dropped.
	 */
	private int detailGeneration;
	private double detailScroll;
	/** Full height of the last-drawn detail content — the detail's scroll range. */
	private int detailContent;
	/**
	 * Wrapped lines keyed by text, valid only for wrapCacheWidth; wrapped clears the cache when
	 * the width changes, and openDetail clears it per project.
	 */
	private final Map<String, List<FormattedCharSequence>> wrapCache = new HashMap<>();
	private int wrapCacheWidth;
	/** Click targets re-registered every frame: rect, action, tooltip. */
	private final List<Hot> hot = new ArrayList<>();

	/**
	 * Static icon cache shared by every instance of the screen, keyed by icon URL and holding an
	 * Icon or NO_ICON; only icon() reads or writes it. ICON_BYTES receives downloads from the
	 * request callback and is consumed by icon(), so it is a concurrent map. ICON_LOADING stops
	 * duplicate downloads. NO_ICON marks "nothing to show" so that it differs from null, which
	 * means "not loaded yet".
	 */
	private static final Map<String, Object> ICONS = new HashMap<>();
	private static final Map<String, byte[]> ICON_BYTES = new ConcurrentHashMap<>();
	private static final Set<String> ICON_LOADING = ConcurrentHashMap.newKeySet();
	private static final Object NO_ICON = new Object();

	/**
	 * Keeps the parent screen for onClose.
	 */
	public ModrinthScreen(Screen parent) {
		super(Component.translatable("lanvozo.modrinth.title"));
		this.parent = parent;
	}

	/**
	 * Runs when the screen opens and again on every resize. It rebuilds the widgets from the
	 * fields, so the query, tab, results and scroll carry over.
	 */
	@Override
	protected void init() {
		// The search box only shows on the Browse tab; the toolbar draws it.
		search = new EditBox(this.font, searchX() + 16, TOOLBAR_Y + 5, searchW() - 20, 10,
				Component.translatable("lanvozo.modrinth.search"));
		// The toolbar draws its own rounded box and magnifier around the field, so the widget's
		// border is turned off.
		search.setBordered(false);
		search.setTextColor(0xFFF3F5F7);
		search.setHint(Component.translatable("lanvozo.modrinth.search.hint"));
		// The text is restored before the responder is attached, so restoring it does not schedule
		// a search.
		search.setValue(query);
		// Debounce: each real change moves the deadline 350 ms ahead, and draw runs the search
		// once the deadline passes. The equality check keeps a set to the same text from re-arming
		// it.
		search.setResponder(text -> {
			if (!text.equals(query)) {
				query = text;
				searchAt = System.nanoTime() + SEARCH_DELAY_NS;
			}
		});
		this.addRenderableWidget(search);
		this.setInitialFocus(search);

		// A 72 px Back button on the right of the footer, centred vertically: (28 - 20) / 2 = 4 px
		// below the footer line.
		int w = 72;
		backButton = this.addRenderableWidget(new StyledButton(this.width - MARGIN - w,
				this.height - FOOTER + (FOOTER - 20) / 2, w, 20,
				CommonComponents.GUI_BACK, b -> onClose(), StyledButton.Kind.PRIMARY));

		// On first open total is -1, so a search starts. After a resize with results, total is at
		// least 0 and nothing reloads. After a failed search, total stays -1 and loading is false,
		// so a resize retries.
		if (total < 0 && !loading) runSearch();
		// The result is assigned on the client thread through minecraft.execute.
		if (categories.isEmpty()) {
			ModrinthClient.categories().thenAccept(list -> minecraft.execute(() -> categories = list));
		}
		// The box is recreated on each init, so its visibility has to follow the current tab
		// again.
		search.visible = tab == Tab.BROWSE;
		search.active = tab == Tab.BROWSE;
		// Rescanned on every init so rows show as installed even if jars changed while the screen
		// was closed.
		refreshInstalled();
	}

	/** The search field starts after the tab pills; its width is clamped. */
	private int tabsEnd() {
		// Each tab pill plus a 4 px gap; this is the same arithmetic tabRects uses, so the search
		// field starts right after the last tab.
		int x = MARGIN;
		for (Tab t : Tab.values()) x += Ui.pillWidth(this.font, tabLabel(t)) + 4;
		return x;
	}
	private int searchX() { return tabsEnd() + 4; }
	/**
	 * Clamped between 90 and 260 px. For example, a 400 px window with searchX at 120 gives 400 -
	 * 120 - 8 = 272, which is clamped to 260.
	 */
	private int searchW() { return Math.max(90, Math.min(260, this.width - searchX() - MARGIN)); }

	// --- Tabs ------------------------------------------------------------------------------

	private enum Tab { BROWSE, UPDATES }
	private enum UpdatesState { IDLE, LOADING, DONE, ERROR }

	/**
	 * The Updates label gains a count only after a successful load that found updates. Its width
	 * changes then, and the tab rects and search position follow it.
	 */
	private Component tabLabel(Tab t) {
		if (t == Tab.UPDATES && updatesState == UpdatesState.DONE && !updates.isEmpty()) {
			return Component.translatable("lanvozo.modrinth.tab.updates.count", updates.size());
		}
		return Component.translatable("lanvozo.modrinth.tab." + t.name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Rects are returned in Tab.values() order. drawToolbar and onClick map index i back to
	 * Tab.values()[i].
	 */
	private List<LanvoZoScreen.Rect> tabRects() {
		List<LanvoZoScreen.Rect> rects = new ArrayList<>();
		int x = MARGIN;
		for (Tab t : Tab.values()) {
			int w = Ui.pillWidth(this.font, tabLabel(t));
			rects.add(new LanvoZoScreen.Rect(x, TOOLBAR_Y, w, TOOLBAR_H));
			x += w + 4;
		}
		return rects;
	}

	/**
	 * The open detail belongs to the other tab's list, so it is closed. Each switch to Updates
	 * reloads the list unless a load is already running.
	 */
	private void setTab(Tab t) {
		if (t == tab) return;
		tab = t;
		closeDetail();
		search.visible = t == Tab.BROWSE;
		search.active = t == Tab.BROWSE;
		if (t == Tab.UPDATES && updatesState != UpdatesState.LOADING) loadUpdates();
	}

	// --- Installed mods --------------------------------------------------------------------

	/** The mods folder's jars, plus the {@code .jar.disabled} ones when asked. */
	private List<Path> modJars(boolean withDisabled) {
		// An IOException returns the jars gathered so far, which is none if the directory could
		// not be opened.
		List<Path> jars = new ArrayList<>();
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(LanvoZo.fallback().modsDir())) {
			for (Path p : dir) {
				// Matched in lower case, so ".JAR" counts too.
				String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
				if (n.endsWith(".jar") || (withDisabled && n.endsWith(".jar.disabled"))) jars.add(p);
			}
		} catch (IOException e) { /* unreadable mods dir — nothing counts as installed */ }
		return jars;
	}

	/**
	 * Disabled jars count as installed. The callback writes the volatile field directly and does
	 * not go through execute; it swaps in a whole immutable map, so readers always see a complete
	 * map.
	 */
	private void refreshInstalled() {
		ModrinthClient.installedProjects(modJars(true))
				.thenAccept(map -> installed = Map.copyOf(withoutNulls(map)));
	}

	/**
	 * Map.copyOf throws on null values, so nulls become an empty Path. Within this screen,
	 * installed is read only through containsKey and keySet.
	 */
	private static Map<String, Path> withoutNulls(Map<String, Path> map) {
		Map<String, Path> copy = new HashMap<>();
		map.forEach((k, v) -> copy.put(k, v == null ? Path.of("") : v));
		return copy;
	}

	// --- Search ----------------------------------------------------------------------------

	private void runSearch() {
		// The generation is raised before clearing, so any page still in flight for the previous
		// query, sort or category is discarded when it arrives.
		int gen = ++generation;
		hits.clear();
		total = -1;
		scroll = 0;
		error = null;
		loadPage(gen, 0);
	}

	/**
	 * Asks for PAGE hits starting at offset; the callback appends them, so offsets must match
	 * hits.size().
	 */
	private void loadPage(int gen, int offset) {
		loading = true;
		// A blank query sorted by relevance is sent as DOWNLOADS. The sort field itself stays
		// RELEVANCE, so the pill still shows relevance.
		ModrinthClient.Sort s = query.isBlank() && sort == ModrinthClient.Sort.RELEVANCE
				? ModrinthClient.Sort.DOWNLOADS : sort;
		// The completion may run on another thread, so the state update is posted to the client
		// thread before any field is touched.
		ModrinthClient.search(query.trim(), s, category, offset, PAGE).whenComplete((page, failure) -> minecraft.execute(() -> {
			// A stale callback leaves loading alone, because the newer request owns the flag.
			if (gen != generation) return;
			loading = false;
			if (failure != null) {
				error = friendly(ModrinthClient.rootMessage(failure));
				return;
			}
			hits.addAll(page.hits());
			total = page.total();
		}));
	}

	/** Replaces the "Modrinth is busy" error with its translated message. */
	private static String friendly(String message) {
		// Matches on the message prefix, and null passes through unchanged.
		return message != null && message.startsWith("Modrinth is busy")
				? Component.translatable("lanvozo.modrinth.busy").getString() : message;
	}

	// --- Updates ---------------------------------------------------------------------------

	private void loadUpdates() {
		// Only enabled jars are checked for updates (modJars(false)). There is no generation check
		// here, so whichever callback finishes sets the list.
		updatesState = UpdatesState.LOADING;
		updatesError = null;
		ModrinthClient.updates(modJars(false)).whenComplete((list, failure) -> minecraft.execute(() -> {
			if (failure != null) {
				updatesError = friendly(ModrinthClient.rootMessage(failure));
				updatesState = UpdatesState.ERROR;
			} else {
				updates = list;
				updatesState = UpdatesState.DONE;
			}
		}));
	}

	// --- Detail panel ----------------------------------------------------------------------

	private void openDetail(Sel sel) {
		// Everything from the previous project is reset first, so its content, scroll range and
		// wrapped lines never show under the new title.
		selected = sel;
		details = null;
		detailError = null;
		detailScroll = 0;
		detailContent = 0;
		wrapCache.clear();
		detailLoading = true;
		int gen = ++detailGeneration;
		ModrinthClient.details(sel.projectId()).whenComplete((d, failure) -> minecraft.execute(() -> {
			if (gen != detailGeneration) return;
			detailLoading = false;
			if (failure != null) detailError = friendly(ModrinthClient.rootMessage(failure));
			else details = d;
		}));
	}

	/**
	 * Raising the generation makes a details response still in flight for this panel a no-op.
	 */
	private void closeDetail() {
		selected = null;
		details = null;
		detailError = null;
		detailLoading = false;
		detailGeneration++;
	}

	// --- Installing ------------------------------------------------------------------------

	private void requestInstall(Sel hit) {
		// With confirmation off, one click installs. With it on, for example: a first click at 0 s
		// arms; a click at 0.2 s is ignored and the arm is kept; a click at 1 s installs; a click
		// after 4 s counts as a fresh first click and re-arms with the new time.
		if (!LanvoZo.config().confirmInstall) {
			install(hit);
			return;
		}
		long now = System.nanoTime();
		Long since = armed.get(hit.projectId());
		if (since != null && now - since < ARM_MIN_NANOS) return; // double-click is noise, not confirmation
		if (since != null && now - since <= ARM_MAX_NANOS) {
			armed.remove(hit.projectId());
			install(hit);
		} else {
			armed.put(hit.projectId(), now);
		}
	}

	private boolean isArmed(String projectId) {
		Long since = armed.get(projectId);
		return since != null && System.nanoTime() - since <= ARM_MAX_NANOS;
	}

	private void install(Sel hit) {
		// A project whose fetch is still running is not started again.
		if (installs.get(hit.projectId()) == Install.RUNNING) return;
		installs.put(hit.projectId(), Install.RUNNING);
		installNotes.remove(hit.projectId());
		// Each install downloads into its own new folder, so concurrent installs never share
		// files.
		Path dir = downloadDir();
		// The ids of installed projects are sent with the request.
		ModrinthClient.fetch(hit.projectId(), dir, installed.keySet()).whenComplete((fetched, failure) -> minecraft.execute(() -> {
			// The finally block removes the download folder on success and on failure. It runs
			// after finishInstall returns, so all work on the downloaded files must be finished by
			// then.
			try {
				if (failure != null) {
					fail(hit, ModrinthClient.rootMessage(failure));
					return;
				}
				finishInstall(hit, fetched);
			} finally {
				deleteTree(dir);
			}
		}));
	}

	/**
	 * Returns <parent of mods>/.lanvozo/downloads/<hex of nanoTime>, a new path on each call.
	 */
	private static Path downloadDir() {
		return LanvoZo.fallback().modsDir().getParent()
				.resolve(".lanvozo").resolve("downloads").resolve(Long.toHexString(System.nanoTime()));
	}

	/**
	 * Reads each downloaded jar's mod id. mainId is the id of the jar whose project matches the
	 * clicked hit, and only jars not yet in the loaded graph are kept.
	 */
	private void finishInstall(Sel hit, ModrinthClient.Fetched fetched) {
		ModSwitchService service = LanvoZo.service();
		List<Path> toAdd = new ArrayList<>();
		String mainId = null;
		for (ModrinthClient.Download d : fetched.files()) {
			try {
				String id = ModAdder.read(d.file()).id();
				if (d.projectId().equals(hit.projectId())) mainId = id;
				if (service.fallback().graph().contains(id)) continue; // already loaded — a re-install is a no-op
				toAdd.add(d.file());
			} catch (IOException | RuntimeException e) {
				// An unreadable jar does not stop the others; its message joins the fetch errors
				// and later becomes the note or failure reason.
				fetched.errors().add(d.file().getFileName() + ": " + e.getMessage());
			}
		}
		// The main mod is already loaded and nothing else is new, so this is reported as already
		// installed rather than as a failure.
		if (mainId != null && service.fallback().graph().contains(mainId) && toAdd.isEmpty()) {
			installs.put(hit.projectId(), Install.INSTALLED);
			showToast(Component.translatable("lanvozo.modrinth.already", hit.title()), 0xFFA3AAB4);
			return;
		}
		// No addable jar is left, so the reason is the joined errors, or a fixed message when
		// there are none.
		if (toAdd.isEmpty()) {
			fail(hit, fetched.errors().isEmpty() ? "nothing to install" : String.join("; ", fetched.errors()));
			return;
		}
		// dropFiles reports which mod ids went live, which need a restart, and any errors.
		ModSwitchService.AddReport report = service.dropFiles(toAdd);
		List<String> errors = new ArrayList<>(fetched.errors());
		errors.addAll(report.errors());
		// Outcomes, in order of priority: the main mod went live gives LIVE; otherwise any restart
		// entry gives RESTART with the restart list as its note; otherwise the install fails with
		// the collected errors.
		if (mainId != null && report.added().contains(mainId)) {
			installs.put(hit.projectId(), Install.LIVE);
			showToast(Component.literal("✔ ").append(Component.translatable("lanvozo.modrinth.live", hit.title())), 0xFF34D399);
		} else if (!report.restart().isEmpty()) {
			installs.put(hit.projectId(), Install.RESTART);
			installNotes.put(hit.projectId(), String.join(", ", report.restart()));
			showToast(Component.literal("⟳ ").append(Component.translatable("lanvozo.modrinth.restart", hit.title())), 0xFFFBBF24);
		} else {
			fail(hit, errors.isEmpty() ? "not loaded" : String.join("; ", errors));
			return;
		}
		// On success, any errors that did occur are kept as the button's tooltip note.
		if (!errors.isEmpty()) installNotes.put(hit.projectId(), String.join("; ", errors));
		// Rescans so that stateOf and the dependency lines see the new jar.
		refreshInstalled();
	}

	/**
	 * Marks the row FAILED. stateOf lets a FAILED row be armed again, so the button stays
	 * clickable.
	 */
	private void fail(Sel hit, String why) {
		installs.put(hit.projectId(), Install.FAILED);
		installNotes.put(hit.projectId(), why);
		showToast(Component.literal("✖ ").append(Component.translatable("lanvozo.modrinth.failed", hit.title(), why)), 0xFFF87171);
	}

	// --- Updating --------------------------------------------------------------------------

	private void update(ModrinthClient.Update u) {
		// Same guard and per-call download folder as install, but the fetch asks for the exact
		// version the update check found.
		if (updateStates.get(u.projectId()) == Install.RUNNING) return;
		updateStates.put(u.projectId(), Install.RUNNING);
		updateNotes.remove(u.projectId());
		Path dir = downloadDir();
		ModrinthClient.fetch(u.projectId(), u.newVersionId(), dir, installed.keySet()).whenComplete((fetched, failure) -> minecraft.execute(() -> {
			try {
				if (failure != null) {
					failUpdate(u, ModrinthClient.rootMessage(failure));
					return;
				}
				finishUpdate(u, fetched);
			} finally {
				deleteTree(dir);
			}
		}));
	}

	/**
	 * The main download is the first file of the updated project. Other files are its
	 * dependencies.
	 */
	private void finishUpdate(ModrinthClient.Update u, ModrinthClient.Fetched fetched) {
		ModSwitchService service = LanvoZo.service();
		ModrinthClient.Download main = fetched.files().stream()
				.filter(d -> d.projectId().equals(u.projectId())).findFirst().orElse(null);
		if (main == null) {
			failUpdate(u, fetched.errors().isEmpty() ? "nothing downloaded" : String.join("; ", fetched.errors()));
			return;
		}
		try {
			// Compares the mod ids inside the old and new jars, so a download that holds a
			// different mod never replaces the installed one.
			String oldId = ModAdder.read(u.oldJar()).id();
			String newId = ModAdder.read(main.file()).id();
			if (!oldId.equals(newId)) {
				failUpdate(u, "the new jar is another mod (" + newId + " instead of " + oldId + ")");
				return;
			}
			// Move the new jar to the staging folder; it replaces the old jar after the game exits.
			Path staged = LanvoZo.fallback().modsDir().getParent().resolve(".lanvozo").resolve("staged")
					.resolve(main.file().getFileName() + ".staged");
			Files.createDirectories(staged.getParent());
			Files.move(main.file(), staged, StandardCopyOption.REPLACE_EXISTING);
			// Each returned string is an error. If any come back, the staged copy is deleted and
			// the update fails.
			List<String> errors = LanvoZo.fallback().replaceAfterExit(u.oldJar(), staged, main.file().getFileName().toString());
			if (!errors.isEmpty()) {
				Files.deleteIfExists(staged);
				failUpdate(u, String.join("; ", errors));
				return;
			}
		} catch (IOException | RuntimeException e) {
			failUpdate(u, ModrinthClient.rootMessage(e));
			return;
		}
		// Dependencies not yet loaded are added like a normal install.
		List<Path> deps = new ArrayList<>();
		for (ModrinthClient.Download d : fetched.files()) {
			if (d == main) continue;
			try {
				if (!service.fallback().graph().contains(ModAdder.read(d.file()).id())) deps.add(d.file());
			} catch (IOException | RuntimeException e) {
				fetched.errors().add(d.file().getFileName() + ": " + e.getMessage());
			}
		}
		if (!deps.isEmpty()) fetched.errors().addAll(service.dropFiles(deps).errors());
		// A successful update always ends in RESTART, because the old jar is only replaced after
		// the game exits.
		updateStates.put(u.projectId(), Install.RESTART);
		if (!fetched.errors().isEmpty()) updateNotes.put(u.projectId(), String.join("; ", fetched.errors()));
		showToast(Component.literal("⟳ ").append(Component.translatable("lanvozo.modrinth.update.queued",
				u.title(), u.newVersion())), 0xFFFBBF24);
		refreshInstalled();
	}

	/**
	 * Unlike fail, the reason passes through friendly here, so a busy message from any step is
	 * translated.
	 */
	private void failUpdate(ModrinthClient.Update u, String why) {
		why = friendly(why);
		updateStates.put(u.projectId(), Install.FAILED);
		updateNotes.put(u.projectId(), why);
		showToast(Component.literal("✖ ").append(Component.translatable("lanvozo.modrinth.update.failed", u.title(), why)), 0xFFF87171);
	}

	/**
	 * Restarts the six-second display timer in drawToast.
	 */
	private void showToast(Component text, int color) {
		toast = text;
		toastColor = color;
		toastAt = System.nanoTime();
	}

	/**
	 * Button states shared by both tabs. ARMED is never stored in a map; stateOf derives it from
	 * armed.
	 */
	private enum Install { NONE, ARMED, RUNNING, LIVE, RESTART, FAILED, INSTALLED }

	/**
	 * Priority: a stored state wins, except a FAILED one that has been re-armed. Next, a jar on
	 * disk gives INSTALLED, then a live arm gives ARMED, and otherwise NONE. For example, a FAILED
	 * row clicked once with confirmation on shows ARMED until the arm expires.
	 */
	private Install stateOf(Sel hit) {
		Install s = installs.get(hit.projectId());
		if (s != null && (s != Install.FAILED || !isArmed(hit.projectId()))) return s;
		if (installed.containsKey(hit.projectId())) return Install.INSTALLED;
		return isArmed(hit.projectId()) ? Install.ARMED : s != null ? s : Install.NONE;
	}

	/**
	 * Update rows ignore the installed map and arms; anything never attempted is NONE.
	 */
	private Install updateStateOf(String projectId) {
		return updateStates.getOrDefault(projectId, Install.NONE);
	}

	/**
	 * Linear search through the loaded updates; null when the project has no update.
	 */
	private ModrinthClient.Update updateFor(String projectId) {
		for (ModrinthClient.Update u : updates) if (u.projectId().equals(projectId)) return u;
		return null;
	}

	/**
	 * Reverse order lists children before their parents, so each directory is empty by the time it
	 * is deleted. A missing folder makes walk throw, and that is ignored.
	 */
	private static void deleteTree(Path dir) {
		try (Stream<Path> walk = Files.walk(dir)) {
			walk.sorted(Comparator.reverseOrder()).forEach(p -> {
				try {
					Files.deleteIfExists(p);
				} catch (IOException ignored) {
				}
			});
		} catch (IOException ignored) {
		}
	}

	// --- Icons -----------------------------------------------------------------------------

	private Object icon(Sel sel) {
		// Returns a registered Icon, NO_ICON, or null while the download is pending. Each URL
		// moves through pending, then bytes waiting, then cached.
		String url = sel.iconUrl();
		if (url == null || url.isBlank()) return NO_ICON;
		Object known = ICONS.get(url);
		if (known != null) return known;
		// The bytes are removed as they are taken, so each download is decoded at most once before
		// its result is cached.
		byte[] bytes = ICON_BYTES.remove(url);
		if (bytes != null) {
			Object result = NO_ICON;
			// Checks the first four bytes of the PNG signature. The empty array left by a failed
			// download fails the length test and caches NO_ICON.
			boolean png = bytes.length > 8 && (bytes[0] & 0xFF) == 137 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
			if (png) {
				try {
					var image = NativeImage.read(new ByteArrayInputStream(bytes));
					// The texture path is the project id in lower case, with every character
					// outside a-z, 0-9, '/', '.', '_' and '-' replaced by '_'.
					String path = "modrinth/" + sel.projectId().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
					int iw = image.getWidth(), ih = image.getHeight();
					result = new ModIcons.Icon(ClientApi.registerTexture("lanvozo", path, image,
							() -> "LanvoZo Modrinth icon " + sel.slug()), iw, ih);
				} catch (Exception ignored) { /* keep NO_ICON */ }
			}
			ICONS.put(url, result);
			return result;
		}
		// Set.add returns false while a download for this URL is already running, so every frame
		// until it finishes only returns null.
		if (ICON_LOADING.add(url)) {
			ModrinthClient.bytes(url).whenComplete((b, failure) -> {
				// Runs on the request thread and touches only the concurrent maps. A failure,
				// null, or a body of 2,000,000 bytes or more stores an empty array, which the next
				// frame caches as NO_ICON.
				ICON_BYTES.put(url, failure == null && b != null && b.length < 2_000_000 ? b : new byte[0]);
				ICON_LOADING.remove(url);
			});
		}
		return null;
	}

	/**
	 * Without a real icon: a loading icon (null) draws a faint tile, and NO_ICON draws a coloured
	 * tile with the title's first letter.
	 */
	private void drawIcon(Gfx g, Sel sel, int x, int y, int size) {
		Object icon = icon(sel);
		if (icon != null && icon != NO_ICON) {
			ModIcons.Icon ic = (ModIcons.Icon) icon;
			g.image(ic.id(), x, y, size, ic.width(), ic.height());
			return;
		}
		// floorMod keeps the index in 0..5 even when hashCode is negative.
		int hue = Math.floorMod(sel.projectId().hashCode(), 6);
		int[] colors = {0xFF5B7CF0, 0xFF0E9FD8, 0xFF13A97A, 0xFFE0920B, 0xFFDB4A8E, 0xFF8360E8};
		Ui.round(g, x, y, size, size, icon == null ? 0x1CFFFFFF : colors[hue]);
		if (icon == NO_ICON && !sel.title().isEmpty()) {
			g.centeredText(this.font, sel.title().substring(0, 1).toUpperCase(Locale.ROOT), x + size / 2, y + (size - 8) / 2, 0xFFFFFFFF);
		}
	}

	// --- Layout ----------------------------------------------------------------------------

	/** Top of the scrolling list (below the Browse toolbar and chip strip, or — on the Updates
	 *  tab — right under the tabs). */
	private int listTop() { return tab == Tab.BROWSE ? CHIP_ROW_Y + CHIP_H + 6 : TOOLBAR_Y + TOOLBAR_H + 6; }
	/**
	 * The list ends 4 px above the footer. It starts at 52 + 14 + 6 = 72 on Browse and at 30 + 18
	 * + 6 = 54 on Updates.
	 */
	private int listBottom() { return this.height - FOOTER - 4; }

	/** The detail panel covers the whole window on small screens instead of taking its 40%. */
	private boolean cover() { return this.width < COVER_WIDTH; }

	/** The detail panel: an overlay column anchored right, ~40% of the window,
	 *  clamped so the list stays readable; 0 when nothing is open. */
	private int panelW() {
		// Examples: width 800 gives 320, clamped to 300; width 600 gives 240; width 500 is below
		// COVER_WIDTH and gives 500 - 16 = 484.
		return selected == null ? 0 : cover() ? this.width - 2 * MARGIN
				: Math.max(200, Math.min(300, this.width * 4 / 10));
	}

	private int panelX() { return this.width - MARGIN - panelW(); }

	/** Whether the list is on screen: a covering detail panel hides it entirely. */
	private boolean listVisible() { return selected == null || !cover(); }

	/** The list's own width: past the panel when it overlays, the whole content column otherwise. */
	private int listAreaW() {
		// A 6 px gap separates the list from an overlaying panel.
		return selected != null && !cover() ? this.width - 2 * MARGIN - panelW() - 6 : this.width - 2 * MARGIN;
	}

	/** Rows of the active tab are {@link Sel}s — the shared row type both lists render from. */
	private int rowCount() { return tab == Tab.BROWSE ? hits.size() : updates.size(); }
	/**
	 * A new Sel is built on every call, so rows are compared by projectId, never by identity.
	 */
	private Sel rowSel(int i) { return tab == Tab.BROWSE ? Sel.of(hits.get(i)) : Sel.of(updates.get(i)); }
	private double curScroll() { return tab == Tab.BROWSE ? scroll : updatesScroll; }
	/**
	 * Clamps to 0..maxScroll and writes the value of the active tab.
	 */
	private void setScroll(double v) {
		double clamped = Math.max(0, Math.min(v, maxScroll()));
		if (tab == Tab.BROWSE) scroll = clamped;
		else updatesScroll = clamped;
	}

	/**
	 * Browse reserves one extra row for the "loading" line while more pages exist. For example, 30
	 * hits in a 300 px list: 30 × 37 + 37 - 300 = 847.
	 */
	private int maxScroll() {
		int extra = tab == Tab.BROWSE && (total > hits.size() || loading) ? PITCH : 0;
		return Math.max(0, rowCount() * PITCH + extra - (listBottom() - listTop()));
	}
	private int rowY(int i) { return listTop() + i * PITCH - (int) Math.round(curScroll()); }
	/**
	 * Six pixels are reserved for the scrollbar only when the list can scroll.
	 */
	private int listW() { return listAreaW() - (maxScroll() > 0 ? 6 : 0); }

	private Install rowState(int i) {
		return tab == Tab.BROWSE ? stateOf(rowSel(i)) : updateStateOf(updates.get(i).projectId());
	}

	/**
	 * At least 64 px wide and right-aligned 8 px inside the row. Its 16 px height at 9 px down
	 * centres it in the 34 px row (9 + 16 + 9).
	 */
	private LanvoZoScreen.Rect buttonRect(int i) {
		int w = Math.max(64, Ui.pillWidth(this.font, stateLabel(rowState(i), tab == Tab.UPDATES)));
		return new LanvoZoScreen.Rect(MARGIN + listW() - w - 8, rowY(i) + 9, w, 16);
	}

	/**
	 * On the Updates tab an untouched row is labelled "update" instead of the NONE text.
	 */
	private Component stateLabel(Install s, boolean update) {
		return Component.translatable("lanvozo.modrinth.state." +
				(update && s == Install.NONE ? "update" : s.name().toLowerCase(Locale.ROOT)));
	}

	private static Component sortLabel(ModrinthClient.Sort s) {
		return Component.translatable("lanvozo.modrinth.sort." + s.name().toLowerCase(Locale.ROOT));
	}

	/** The sort pill's text — "Sort by: Downloads". */
	private Component sortPillLabel() {
		return Component.translatable("lanvozo.modrinth.sortby", sortLabel(sort));
	}

	/**
	 * Empty means "All". Component.getString returns the key itself when no translation exists, so
	 * an unchanged key selects the fallback: "game-mechanics" becomes "Game mechanics".
	 */
	private Component categoryLabel(String name) {
		if (name.isEmpty()) return Component.translatable("lanvozo.modrinth.category.all");
		// A translated name when the language file has one; else the prettified Modrinth name.
		String key = "lanvozo.modrinth.category." + name;
		String text = Component.translatable(key).getString();
		if (!text.equals(key)) return Component.literal(text);
		String pretty = name.replace('-', ' ');
		return Component.literal(Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1));
	}

	/** "All" first, then the loaded Modrinth categories. */
	private List<String> chipNames() {
		// Built fresh each call, so it follows categories once they arrive.
		List<String> names = new ArrayList<>();
		names.add("");
		names.addAll(categories);
		return names;
	}

	/** The chip area opens right after the sort pill. */
	private int chipX0() { return MARGIN + Ui.pillWidth(this.font, sortPillLabel()) + 8; }

	/**
	 * Includes the 4 px gap after the last chip, as drawToolbar's layout does.
	 */
	private int chipsTotalW() {
		int sum = 0;
		for (String n : chipNames()) sum += Ui.pillWidth(this.font, categoryLabel(n)) + 4;
		return sum;
	}

	private int chipViewW() { return this.width - MARGIN - chipX0(); }

	/**
	 * Zero when every chip fits, which also hides the arrows and turns off the arrow clicks.
	 */
	private double maxChipScroll() { return Math.max(0, chipsTotalW() - chipViewW()); }

	// --- drawing ---------------------------------------------------------------------------

	@Override
	protected void drawBackground(Gfx g, int mouseX, int mouseY, float partialTick) {
		// A full-window vertical gradient under everything else.
		g.fillGradient(0, 0, this.width, this.height, 0xE80C0E11, 0xF416191E);
	}

	@Override
	protected void draw(Gfx g, int mx, int my, float partialTick) {
		// hot is rebuilt every frame, so clicks only hit targets from the last frame. tip is a
		// one-slot holder that the helpers fill, and it is drawn last.
		hot.clear();
		String[] tip = new String[1];

		// The debounced search fires on the first frame after its deadline.
		if (searchAt != 0L && System.nanoTime() >= searchAt) {
			searchAt = 0L;
			runSearch();
		}
		// Infinite scroll fetches the next page when the end of the loaded rows is less than two
		// rows below the viewport. For example, a 300 px viewport with 20 hits (740 px) scrolled
		// to 400: 740 - 400 = 340 < 374, so the next page loads.
		if (tab == Tab.BROWSE && !loading && error == null && total > hits.size()
				&& hits.size() * PITCH - scroll < listBottom() - listTop() + PITCH * 2) {
			loadPage(generation, hits.size());
		}

		// --- Header
		g.fill(0, 0, this.width, 24, 0x30000000);
		Component title = Component.translatable("lanvozo.modrinth.title");
		g.text(this.font, title, MARGIN, 8, 0xFFF3F5F7, false);
		Component sub = Component.translatable("lanvozo.modrinth.subtitle", "Fabric", ModrinthClient.gameVersion());
		int subX = MARGIN + this.font.width(title) + 8;
		g.text(this.font, sub, subX, 8, 0xFF747C87, false);
		// The result count appears only when it fits right of the subtitle with 12 px to spare.
		if (tab == Tab.BROWSE && total >= 0) {
			Component count = Component.translatable("lanvozo.modrinth.count", total);
			if (subX + this.font.width(sub) + 12 < this.width - MARGIN - this.font.width(count)) {
				g.text(this.font, count, this.width - MARGIN - this.font.width(count), 8, 0xFF747C87, false);
			}
		}

		// --- Toolbar + chips (Browse tab only)
		drawToolbar(g, mx, my, partialTick, tip);

		// --- List (+ paging) and detail panel — the body a covering panel hides entirely
		if (listVisible()) drawList(g, mx, my, tip);
		if (selected != null) drawDetail(g, mx, my, tip);

		// --- Footer + overlays
		int fy = this.height - FOOTER;
		// A 1 px divider on top of the footer.
		g.fill(0, fy, this.width, fy + 1, 0x1EFFFFFF);
		g.widget(backButton, mx, my, partialTick);
		Component note = Component.translatable("lanvozo.modrinth.note");
		// The footer note is cut to fit left of the Back button.
		g.text(this.font, this.font.plainSubstrByWidth(note.getString(), backButton.getX() - MARGIN - 8),
				MARGIN, fy + 10, 0xFF747C87, false);
		// The toast and then the tooltip come after the body, so they draw over it; the tooltip
		// gets its own layer.
		drawToast(g);
		if (tip[0] != null) {
			g.nextLayer();
			g.tooltip(this.font, this.font.split(Component.literal(tip[0]), Math.min(300, this.width / 2)), mx, my);
		}
	}

	/**
	 * The tab pills always draw; the search box, sort pill and chips only on Browse.
	 */
	private void drawToolbar(Gfx g, int mx, int my, float partialTick, String[] tip) {
		List<LanvoZoScreen.Rect> tabs = tabRects();
		for (int i = 0; i < tabs.size(); i++) {
			LanvoZoScreen.Rect r = tabs.get(i);
			Tab t = Tab.values()[i];
			boolean selectedTab = t == tab;
			boolean hover = r.contains(mx, my);
			Ui.pill(g, this.font, tabLabel(t), r.x(), r.y(), r.height(),
					selectedTab ? Ui.withAlpha(0xFF3DEBA0, 44) : hover ? 0x34FFFFFF : 0x1CFFFFFF,
					selectedTab ? 0xFF3DEBA0 : hover ? 0xFFF3F5F7 : 0xFFA3AAB4);
		}
		if (tab != Tab.BROWSE) return;
		int sx = searchX(), sw = searchW();
		boolean focused = search.isFocused();
		Ui.round(g, sx, TOOLBAR_Y, sw, TOOLBAR_H, focused ? 0x3CFFFFFF : 0x26FFFFFF);
		if (focused) Ui.roundOutline(g, sx, TOOLBAR_Y, sw, TOOLBAR_H, Ui.withAlpha(0xFF3DEBA0, 192));
		Ui.magnifier(g, sx + 5, TOOLBAR_Y + 5, focused ? 0xFF3DEBA0 : 0xFFA3AAB4);
		g.widget(search, mx, my, partialTick);

		// The sort pill and the category chips share row two: the sort choice first, then the
		// scrollable chip strip.
		Component sortText = sortPillLabel();
		LanvoZoScreen.Rect sortRect = new LanvoZoScreen.Rect(MARGIN, CHIP_ROW_Y, Ui.pillWidth(this.font, sortText), CHIP_H);
		boolean sortHover = sortRect.contains(mx, my);
		Ui.pill(g, this.font, sortText, sortRect.x(), sortRect.y(), CHIP_H,
				sortHover ? 0x34FFFFFF : 0x1CFFFFFF, sortHover ? 0xFFF3F5F7 : 0xFFA3AAB4);
		if (sortHover) tip[0] = Component.translatable("lanvozo.modrinth.sortby.tooltip").getString();

		int x0 = chipX0(), viewW = chipViewW();
		if (viewW < 30) return; // too narrow right now — skip the chips
		// Clamped every frame, since the category list can arrive late and the window can change
		// width.
		chipScroll = Math.max(0, Math.min(chipScroll, maxChipScroll()));
		// Clips pills to the strip, with 1 px above and below for their edges.
		g.scissor(x0, CHIP_ROW_Y - 1, x0 + viewW, CHIP_ROW_Y + CHIP_H + 1);
		int x = x0 - (int) Math.round(chipScroll);
		for (String name : chipNames()) {
			Component label = categoryLabel(name);
			int w = Ui.pillWidth(this.font, label);
			boolean on = name.equals(category);
			// Hover also requires the pointer inside the strip, so a clipped-off part of a pill
			// never highlights.
			boolean hover = Ui.inside(mx, my, x, CHIP_ROW_Y, w, CHIP_H) && mx >= x0 && mx < x0 + viewW;
			// Only pills that overlap the strip are drawn, but x still advances past every pill.
			if (x + w > x0 && x < x0 + viewW) {
				Ui.pill(g, this.font, label, x, CHIP_ROW_Y, CHIP_H,
						on ? Ui.withAlpha(0xFF3DEBA0, 44) : hover ? 0x34FFFFFF : 0x1CFFFFFF,
						on ? 0xFF3DEBA0 : hover ? 0xFFF3F5F7 : 0xFFA3AAB4);
			}
			x += w + 4;
		}
		g.endScissor();
		// The arrows sit just outside the strip and appear only on sides with more chips to scroll
		// to.
		if (maxChipScroll() > 0) {
			int arrow = 0xFFA3AAB4;
			if (chipScroll > 0) g.text(this.font, "‹", x0 - 6, CHIP_ROW_Y + 3, arrow, false);
			if (chipScroll < maxChipScroll()) g.text(this.font, "›", x0 + viewW + 1, CHIP_ROW_Y + 3, arrow, false);
		}
	}

	/** Button colors per install state — identical on list rows and the detail panel's button. */
	private static int[] stateColors(Install state, boolean hover) {
		// Returns {background, text} colours. Only FAILED, ARMED and NONE react to hover, which
		// matches the states the click handlers act on.
		return switch (state) {
			case LIVE -> new int[] {Ui.withAlpha(0xFF34D399, 48), 0xFF34D399};
			case RESTART -> new int[] {Ui.withAlpha(0xFFFBBF24, 48), 0xFFFBBF24};
			case INSTALLED -> new int[] {0x1CFFFFFF, 0xFF747C87};
			case FAILED -> new int[] {Ui.withAlpha(0xFFF87171, hover ? 80 : 48), 0xFFF87171};
			case ARMED -> new int[] {hover ? 0xFFFFC24D : 0xFFFBBF24, 0xFF07150F};
			case NONE -> new int[] {hover ? 0xFF3DEBA0 : 0xFF2CC985, 0xFF07150F};
			case RUNNING -> new int[] {0x34FFFFFF, 0xFFA3AAB4};
		};
	}

	/** Running steps get trailing dots cycling through "", ".", "..", "..." every 300 ms, in the
	 *  list entry and the detail panel's button alike. Everything else renders its label as-is. */
	private Component animated(Component label, Install state) {
		if (state != Install.RUNNING) return label;
		// nanoTime / 300 ms mod 4 gives 0 to 3 dots.
		int dots = (int) (System.nanoTime() / 300_000_000L % 4);
		return Component.literal(label.getString() + ".".repeat(dots));
	}

	private void drawList(Gfx g, int mx, int my, String[] tip) {
		int top = listTop(), bottom = listBottom();
		// Re-clamped each frame because the row count, the loading row and the list height can all
		// change.
		setScroll(curScroll());
		int count = rowCount();
		// An empty list shows a message instead: an error, "no results" only after a finished
		// search, or loading otherwise.
		if (count == 0) {
			Component msg; int color = 0xFFA3AAB4;
			if (tab == Tab.BROWSE) {
				msg = error != null ? Component.translatable("lanvozo.modrinth.error", error)
						: !loading && total >= 0 ? Component.translatable("lanvozo.modrinth.empty")
						: Component.translatable("lanvozo.modrinth.loading");
				if (error != null) color = 0xFFF87171;
			} else if (updatesState == UpdatesState.ERROR) {
				msg = Component.translatable("lanvozo.modrinth.updates.error", updatesError);
				color = 0xFFF87171;
			} else if (updatesState == UpdatesState.DONE) {
				msg = Component.translatable("lanvozo.modrinth.updates.none");
			} else {
				msg = Component.translatable("lanvozo.modrinth.updates.loading");
			}
			g.textWithWordWrap(this.font, msg, MARGIN + 20, top + 30, listAreaW() - 40, color);
			return;
		}
		int w = listW();
		g.scissor(MARGIN, top, MARGIN + listAreaW(), bottom);
		for (int i = 0; i < count; i++) {
			int y = rowY(i);
			// Rows fully outside the viewport are skipped; the scissor trims the partly visible
			// ones.
			if (y + ROW_H < top || y > bottom) continue;
			Sel row = rowSel(i);
			// Hover ignores the parts of a row that scrolled outside the viewport.
			boolean hover = Ui.inside(mx, my, MARGIN, y, w, ROW_H) && my >= top && my < bottom;
			boolean chosen = selected != null && selected.projectId().equals(row.projectId());
			Ui.round(g, MARGIN, y, w, ROW_H, chosen ? 0x6A1E4636 : hover ? 0x5C363B44 : 0x3C2A2E35);
			drawIcon(g, row, MARGIN + 5, y + 4, 26);

			LanvoZoScreen.Rect button = buttonRect(i);
			// Text runs from 38 px into the row (past the 26 px icon) to 8 px before the button.
			int textX = MARGIN + 38, textMax = button.x() - textX - 8;
			String title = this.font.plainSubstrByWidth(row.title(), textMax);
			g.text(this.font, title, textX, y + 5, 0xFFF3F5F7, false);
			String meta = tab == Tab.BROWSE
					? "  " + Component.translatable("lanvozo.modrinth.by", row.author(), compact(hits.get(i).downloads())).getString()
					: "  " + Component.translatable("lanvozo.modrinth.updates.versions", updates.get(i).oldVersion(), updates.get(i).newVersion()).getString();
			int metaX = textX + this.font.width(title);
			// The meta text is drawn only when at least 20 px remain after the title.
			if (metaX + 20 < textX + textMax) {
				g.text(this.font, this.font.plainSubstrByWidth(meta, textX + textMax - metaX), metaX, y + 5, 0xFF747C87, false);
			}
			String desc = tab == Tab.BROWSE ? row.description() : updates.get(i).fileName();
			g.text(this.font, this.font.plainSubstrByWidth(desc, textMax), textX, y + 19, 0xFFA3AAB4, false);

			Install state = rowState(i);
			boolean buttonHover = button.contains(mx, my) && hover;
			int[] colors = stateColors(state, buttonHover);
			Component label = animated(stateLabel(state, tab == Tab.UPDATES), state);
			Ui.round(g, button.x(), button.y(), button.width(), button.height(), colors[0]);
			g.centeredText(this.font, label, button.centerX(), button.y() + 4, colors[1]);
			// Tooltip order: a note on the button, then the install or update hint for an
			// untouched row, then the project summary when hovering outside the button on Browse.
			if (hover) {
				Map<String, String> notes = tab == Tab.BROWSE ? installNotes : updateNotes;
				String note = notes.get(row.projectId());
				if (buttonHover && note != null) tip[0] = note;
				else if (buttonHover && state == Install.NONE) {
					tip[0] = Component.translatable(tab == Tab.BROWSE
							? "lanvozo.modrinth.install.tooltip" : "lanvozo.modrinth.update.tooltip").getString();
				} else if (!buttonHover && tab == Tab.BROWSE && !row.description().isEmpty()) {
					tip[0] = row.title() + "\n" + row.description()
							+ (row.categories().isEmpty() ? "" : "\n" + String.join(" · ", row.categories()));
				}
			}
		}
		// Paging footer row (Browse only): the loading line, or the error of a failed later page
		int extraY = rowY(count);
		if (tab == Tab.BROWSE && (loading || total > hits.size()) && extraY < bottom) {
			g.centeredText(this.font, error != null ? Component.translatable("lanvozo.modrinth.error", error)
					: Component.translatable("lanvozo.modrinth.loading"),
					MARGIN + listAreaW() / 2, extraY + 10, error != null ? 0xFFF87171 : 0xFF747C87);
		}
		g.endScissor();

		// Thumb height is trackH² / (trackH + max), at least 16. A 300 px track with max 600 gives
		// 90000 / 900 = 100 px.
		int max = maxScroll();
		if (max > 0) {
			int trackH = bottom - top;
			int thumbH = Math.max(16, trackH * trackH / (trackH + max));
			int thumbY = top + (int) ((trackH - thumbH) * (curScroll() / max));
			int sx = MARGIN + listAreaW() - 3;
			Ui.round(g, sx, top, 3, trackH, 0x1CFFFFFF);
			g.fill(sx, thumbY, sx + 3, thumbY + thumbH, 0x60FFFFFF);
		}
	}

	/**
	 * A rect is kept only if some of it is left after clipping to minY..maxY.
	 */
	private void addHot(LanvoZoScreen.Rect r, int minY, int maxY, Runnable action, String tooltip) {
		// Clip the registered hit area to the visible viewport so scrolled-away targets are never
		// clickable.
		int y0 = Math.max(r.y(), minY), y1 = Math.min(r.y() + r.height(), maxY);
		if (y1 > y0) hot.add(new Hot(new LanvoZoScreen.Rect(r.x(), y0, r.width(), y1 - y0), action, tooltip));
	}

	/**
	 * The cache holds one width at a time; a width change drops every entry so no line stays
	 * wrapped for the old width.
	 */
	private List<FormattedCharSequence> wrapped(String text, int width) {
		if (width != wrapCacheWidth) {
			wrapCache.clear();
			wrapCacheWidth = width;
		}
		return wrapCache.computeIfAbsent(text, t -> this.font.split(Component.literal(t), width));
	}

	/** A small section heading (accent bar + bold caption); returns y advanced past it. */
	private int section(Gfx g, Component title, int x, int y) {
		// A 2 px accent bar, then the bold caption; the next content starts 12 px lower.
		g.fill(x, y + 1, x + 2, y + 8, Ui.withAlpha(0xFF3DEBA0, 176));
		g.text(this.font, title.copy().withStyle(s -> s.withBold(true)), x + 5, y, 0xFF747C87, false);
		return y + 12;
	}

	/**
	 * Draws only lines that touch minY..maxY but always advances 10 px per line, so the returned
	 * y, and with it the scroll range, counts off-screen lines too.
	 */
	private int para(Gfx g, String text, int x, int y, int width, int color, int minY, int maxY) {
		for (FormattedCharSequence line : wrapped(text, width)) {
			if (y + 9 >= minY && y <= maxY) g.text(this.font, line, x, y, color, false);
			y += 10;
		}
		return y;
	}

	/** Tag pills wrapping to {@code width}; links (when {@code urls} is non-null) highlight,
	 *  click and get a tooltip. Returns y below the pills. */
	private int pills(Gfx g, List<Component> items, List<String> urls, int x, int y, int width,
						int fg, int mx, int my, int minY, int maxY) {
		// Wraps when the next pill would pass the width and the row already holds a pill. The cx >
		// x test lets a single pill wider than the area sit alone instead of wrapping forever.
		// Rows are 18 px apart.
		int cx = x, cy = y;
		for (int i = 0; i < items.size(); i++) {
			int w = Ui.pillWidth(this.font, items.get(i));
			if (cx + w > x + width && cx > x) {
				cx = x;
				cy += 18;
			}
			boolean link = urls != null && urls.get(i) != null;
			boolean hover = link && Ui.inside(mx, my, cx, cy, w, 14) && my >= minY && my < maxY;
			if (cy + 14 >= minY && cy <= maxY) {
				Ui.pill(g, this.font, items.get(i), cx, cy, 14,
						hover ? 0x34FFFFFF : link ? Ui.withAlpha(0xFF8AA4FF, 34) : 0x1CFFFFFF, link ? 0xFF8AA4FF : fg);
			}
			// Link targets are registered even when the pill is scrolled out; addHot clips them to
			// the visible body.
			if (link) {
				String url = urls.get(i);
				addHot(new LanvoZoScreen.Rect(cx, cy, w, 14), minY, maxY, () -> openLink(url), url);
			}
			cx += w + 4;
		}
		return cy + 14 + 6;
	}

	/**
	 * When OpenUrl.open returns false, the address is copied to the clipboard instead.
	 */
	private void openLink(String url) {
		click();
		if (OpenUrl.open(url)) {
			showToast(Component.translatable("lanvozo.modrinth.detail.link.opened", url), 0xFFA3AAB4);
		} else {
			copyLink(url);
		}
	}

	/**
	 * Both clicking and the fallback path play the click sound and show a toast.
	 */
	private void copyLink(String url) {
		click();
		minecraft.keyboardHandler.setClipboard(url);
		showToast(Component.translatable("lanvozo.modrinth.detail.link.copied", url), 0xFF34D399);
	}

	/**
	 * An empty side value uses the "unknown" key.
	 */
	private Component sideText(String value) {
		return Component.translatable("lanvozo.modrinth.side." + (value.isEmpty() ? "unknown" : value));
	}

	/**
	 * Keeps the first ten characters, the date part of an ISO timestamp. Null or shorter input
	 * gives an empty string, and the stats then omit the updated pill.
	 */
	private static String date(String iso) {
		return iso == null || iso.length() < 10 ? "" : iso.substring(0, 10);
	}

	/**
	 * Decimal units: 1,500,000 gives "1.5 MB", 2,400 gives "2 KB", and zero or less gives an empty
	 * string.
	 */
	private static String size(long bytes) {
		if (bytes <= 0) return "";
		return bytes >= 1_000_000 ? String.format(Locale.ROOT, "%.1f MB", bytes / 1e6) : String.format(Locale.ROOT, "%.0f KB", bytes / 1e3);
	}

	/** The right-side detail panel — beside the list from {@link #COVER_WIDTH} px, a full-window
	 *  takeover below that. Pinned header + install button; scrollable body with stats, sides,
	 *  categories, version, dependencies, description and links. */
	private void drawDetail(Gfx g, int mx, int my, String[] tip) {
		// The panel spans listTop to listBottom at panelX. Its header and action button stay
		// fixed, and only the middle scrolls.
		Sel s = selected;
		int x0 = panelX(), top = listTop(), w = panelW(), bottom = listBottom();
		Ui.round(g, x0, top, w, bottom - top, 0x50191C21);
		Ui.roundOutline(g, x0, top, w, bottom - top, 0x1EFFFFFF);
		int pad = 8, x = x0 + pad, cw = w - 2 * pad;

		// --- Pinned header: icon + title + author + close
		drawIcon(g, s, x, top + 8, 28);
		// The title column leaves 34 px for the 28 px icon and 14 px for the close mark, and shows
		// at most two wrapped lines.
		int tx = x + 34, tw = cw - 34 - 14;
		List<FormattedCharSequence> titleLines = this.font.split(Component.literal(s.title()), tw);
		int ny = top + 9;
		for (int i = 0; i < Math.min(2, titleLines.size()); i++) {
			g.text(this.font, titleLines.get(i), tx, ny, 0xFFF3F5F7, false);
			ny += 10;
		}
		if (!s.author().isEmpty()) {
			g.text(this.font, this.font.plainSubstrByWidth(Component.translatable("lanvozo.modrinth.detail.by", s.author()).getString(), tw),
					tx, ny + 1, 0xFF747C87, false);
		}
		LanvoZoScreen.Rect close = new LanvoZoScreen.Rect(x0 + w - 18, top + 6, 12, 12);
		g.text(this.font, "✕", close.x() + 2, close.y() + 2, close.contains(mx, my) ? 0xFFF3F5F7 : 0xFFA3AAB4, false);
		// The close target is registered before the body's link targets.
		hot.add(new Hot(close, this::closeDetail, Component.translatable("lanvozo.modrinth.detail.close").getString()));

		// --- Pinned install button (same arm-then-install flow as the list)
		ModrinthClient.Update upd = tab == Tab.UPDATES ? updateFor(s.projectId()) : null;
		// On the Updates tab a project with a pending update uses the update state and action;
		// other projects use the install flow.
		Install state = upd != null ? updateStateOf(s.projectId()) : stateOf(s);
		LanvoZoScreen.Rect action = new LanvoZoScreen.Rect(x, bottom - pad - 18, cw, 18);
		boolean actionHover = action.contains(mx, my);
		int[] colors = stateColors(state, actionHover);
		Ui.round(g, action.x(), action.y(), action.width(), action.height(), colors[0]);
		g.centeredText(this.font, animated(stateLabel(state, upd != null), state), action.centerX(), action.y() + 5, colors[1]);
		// The button is clickable only in NONE, FAILED and ARMED, the same states the list row
		// accepts.
		if (state == Install.NONE || state == Install.FAILED || state == Install.ARMED) {
			hot.add(new Hot(action, () -> { click(); if (upd != null) update(upd); else requestInstall(s); }, null));
		}
		String note = upd != null ? updateNotes.get(s.projectId()) : installNotes.get(s.projectId());
		if (actionHover && note != null) tip[0] = note;

		// --- Scrollable body
		int ctop = top + 46, cbot = action.y() - 6;
		g.fill(x0 + 1, ctop - 2, x0 + w - 1, ctop - 1, 0x1EFFFFFF);
		int viewH = cbot - ctop;
		// Clamped with the content height measured on the previous frame.
		detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, detailContent - viewH)));
		g.scissor(x0, ctop, x0 + w, cbot);
		int y0 = ctop + 2 - (int) detailScroll;
		int y = y0;
		// Until details arrive, the hit's short description is shown with a loading or error line
		// beneath it.
		if (details == null) {
			if (!s.description().isEmpty()) y = para(g, s.description(), x, y, cw, 0xFFA3AAB4, ctop, cbot) + 4;
			Component msg = detailError != null ? Component.translatable("lanvozo.modrinth.detail.error", detailError)
					: Component.translatable("lanvozo.modrinth.detail.loading");
			y = para(g, msg.getString(), x, y, cw, detailError != null ? 0xFFF87171 : 0xFF747C87, ctop, cbot);
		} else {
			ModrinthClient.Project p = details.project();
			// Stat pills: downloads, followers, updated, license
			List<Component> stats = new ArrayList<>();
			stats.add(Component.translatable("lanvozo.modrinth.detail.downloads", compact(p.downloads())));
			stats.add(Component.translatable("lanvozo.modrinth.detail.followers", compact(p.followers())));
			if (!date(p.updated()).isEmpty()) stats.add(Component.translatable("lanvozo.modrinth.detail.updated", date(p.updated())));
			if (!p.license().isEmpty()) stats.add(Component.translatable("lanvozo.modrinth.detail.license", p.license()));
			y = pills(g, stats, null, x, y, cw, 0xFFA3AAB4, mx, my, ctop, cbot);
			// Sides
			y = section(g, Component.translatable("lanvozo.modrinth.detail.section.sides"), x, y);
			y = para(g, Component.translatable("lanvozo.modrinth.detail.sides",
					sideText(p.clientSide()).getString(), sideText(p.serverSide()).getString()).getString(), x, y, cw, 0xFFA3AAB4, ctop, cbot) + 4;
			// Categories
			if (!p.categories().isEmpty()) {
				y = section(g, Component.translatable("lanvozo.modrinth.detail.section.categories"), x, y);
				List<Component> cats = new ArrayList<>();
				p.categories().forEach(c -> cats.add(categoryLabel(c)));
				y = pills(g, cats, null, x, y, cw, 0xFFA3AAB4, mx, my, ctop, cbot);
			}
			// Version + dependencies
			y = section(g, Component.translatable("lanvozo.modrinth.detail.section.version"), x, y);
			ModrinthClient.VersionInfo v = details.version();
			if (v == null) {
				y = para(g, Component.translatable("lanvozo.modrinth.detail.version.none").getString(), x, y, cw, 0xFFFBBF24, ctop, cbot) + 4;
			} else {
				y = para(g, Component.translatable("lanvozo.modrinth.detail.version",
						v.number().isEmpty() ? v.name() : v.number()).getString(), x, y, cw, 0xFFF3F5F7, ctop, cbot);
				String file = Component.translatable("lanvozo.modrinth.detail.version.file", v.fileName(), size(v.size())).getString();
				y = para(g, file, x, y, cw, 0xFF747C87, ctop, cbot) + 4;
				y = section(g, Component.translatable("lanvozo.modrinth.detail.section.dependencies"), x, y);
				if (v.required().isEmpty()) {
					y = para(g, Component.translatable("lanvozo.modrinth.detail.deps.none").getString(), x, y, cw, 0xFFA3AAB4, ctop, cbot);
				}
				for (ModrinthClient.Dependency d : v.required()) {
					String depName = details.dependencyTitles().getOrDefault(d.projectId(), d.projectId());
					boolean have = installed.containsKey(d.projectId());
					y = para(g, Component.translatable(have ? "lanvozo.modrinth.detail.dep.installed"
							: "lanvozo.modrinth.detail.dep.new", depName).getString(), x, y, cw, have ? 0xFF34D399 : 0xFFA3AAB4, ctop, cbot);
				}
				y += 4;
			}
			// Description + body
			y = section(g, Component.translatable("lanvozo.modrinth.detail.section.about"), x, y);
			String body = p.body(), desc = p.description();
			// A placeholder appears only when both texts are empty, and the body is skipped when
			// it equals the description.
			if (desc.isEmpty() && body.isEmpty()) desc = Component.translatable("lanvozo.modrinth.detail.no_description").getString();
			if (!desc.isEmpty()) y = para(g, desc, x, y, cw, 0xFFF3F5F7, ctop, cbot) + 4;
			if (!body.isEmpty() && !body.equals(desc)) y = para(g, body, x, y, cw, 0xFFA3AAB4, ctop, cbot) + 4;
			// Links
			y = section(g, Component.translatable("lanvozo.modrinth.detail.section.links"), x, y);
			List<Component> labels = new ArrayList<>();
			List<String> urls = new ArrayList<>();
			for (ModrinthClient.Link l : p.links()) {
				labels.add(Component.literal(l.name() + " ↗"));
				urls.add(l.url());
			}
			y = pills(g, labels, urls, x, y, cw, 0xFFA3AAB4, mx, my, ctop, cbot);
			if (!p.slug().isEmpty()) {
				// The project page address is built from the slug and copied, not opened.
				String page = "https://modrinth.com/mod/" + p.slug();
				// "[Copy link]" gets a pill like every other link.
				Component copy = Component.translatable("lanvozo.modrinth.detail.link.copy");
				int copyW = Ui.pillWidth(this.font, copy);
				// The pill is drawn 2 px above y, and its hit area matches that position.
				boolean hover = Ui.inside(mx, my, x, y - 2, copyW, 14) && my >= ctop && my < cbot;
				if (y + 14 >= ctop && y <= cbot) {
					Ui.pill(g, this.font, copy, x, y - 2, 14,
							hover ? 0x34FFFFFF : 0x1CFFFFFF, hover ? 0xFFF3F5F7 : 0xFFA3AAB4);
				}
				addHot(new LanvoZoScreen.Rect(x, y - 2, copyW, 14), ctop, cbot, () -> copyLink(page), page);
				y += 18;
			}
		}
		// The full body height, including hidden parts, plus 6 px padding. It sets the scroll
		// range for the next frame and for mouseScrolled.
		detailContent = y - y0 + 6;
		g.endScissor();
		int max = Math.max(0, detailContent - viewH);
		if (max > 0) {
			// Same proportional thumb as the list, at least 14 px, drawn 2 px wide inside the
			// panel's right edge.
			int thumbH = Math.max(14, viewH * viewH / (viewH + max));
			int thumbY = ctop + (int) ((viewH - thumbH) * (detailScroll / max));
			g.fill(x0 + w - 4, thumbY, x0 + w - 2, thumbY + thumbH, 0x60FFFFFF);
		}

		// Detail hits are registered last → their tooltips win over the list rows beneath.
		for (Hot h : hot) {
			if (h.tooltip() != null && h.rect().contains(mx, my)) tip[0] = h.tooltip();
		}
	}

	private void drawToast(Gfx g) {
		if (toast == null) return;
		// Age in seconds from toastAt; past six seconds the toast is cleared for good.
		float age = (System.nanoTime() - toastAt) / 1_000_000_000f;
		if (age > 6f) {
			toast = null;
			return;
		}
		g.nextLayer();
		// The toast floats just above the footer.
		String text = this.font.plainSubstrByWidth(toast.getString(), this.width - 60);
		// Centred horizontally, 20 px high, 26 px above the footer line.
		int w = this.font.width(text) + 20, x = (this.width - w) / 2, y = this.height - FOOTER - 26;
		Ui.round(g, x, y, w, 20, 0xF2202329);
		Ui.roundOutline(g, x, y, w, 20, Ui.withAlpha(toastColor, 144));
		g.text(this.font, text, x + 10, y + 6, toastColor, false);
	}

	/**
	 * Examples: 1,234,567 gives "1.2M", 15,600 gives "16k", 999 gives "999".
	 */
	private static String compact(long n) {
		if (n >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", n / 1e6);
		if (n >= 1_000) return String.format(Locale.ROOT, "%.0fk", n / 1e3);
		return Long.toString(n);
	}

	// --- input -----------------------------------------------------------------------------

	@Override
	protected boolean onClick(Click event) {
		// Order: regular widgets, then the last frame's targets, then tabs, then row two, then the
		// list. Only the left button reaches the custom targets.
		if (superClick(event)) return true;
		if (event.button() != Keys.MOUSE_LEFT) return false;
		double mx = event.x(), my = event.y();

		// Detail hits are registered after the list's and win.
		for (int i = hot.size() - 1; i >= 0; i--) {
			if (hot.get(i).rect().contains(mx, my)) {
				hot.get(i).action().run();
				return true;
			}
		}

		// Tabs
		List<LanvoZoScreen.Rect> tabs = tabRects();
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).contains(mx, my)) {
				click();
				setTab(Tab.values()[i]);
				return true;
			}
		}

		// Sort pill + chip strip (Browse tab, row two)
		if (tab == Tab.BROWSE && my >= CHIP_ROW_Y && my < CHIP_ROW_Y + CHIP_H) {
			LanvoZoScreen.Rect sortRect = new LanvoZoScreen.Rect(MARGIN, CHIP_ROW_Y, Ui.pillWidth(this.font, sortPillLabel()), CHIP_H);
			if (sortRect.contains(mx, my)) {
				click();
				ModrinthClient.Sort[] all = ModrinthClient.Sort.values();
				// Moves to the next sort in declaration order and wraps to the first.
				sort = all[(sort.ordinal() + 1) % all.length];
				runSearch();
				return true;
			}
			int x0 = chipX0(), viewW = chipViewW();
			// A 9 px zone on either side of the strip moves it 80 px; drawToolbar clamps any
			// overshoot on the next frame.
			if (maxChipScroll() > 0 && mx >= x0 - 9 && mx < x0) {
				chipScroll -= 80;
				return true;
			}
			if (maxChipScroll() > 0 && mx >= x0 + viewW && mx < x0 + viewW + 9) {
				chipScroll += 80;
				return true;
			}
			// Walks the same chip layout as drawToolbar to find the chip under the pointer.
			// Clicking the current chip plays the sound but does not search again.
			if (mx >= x0 && mx < x0 + viewW) {
				int x = x0 - (int) Math.round(chipScroll);
				for (String name : chipNames()) {
					int w = Ui.pillWidth(this.font, categoryLabel(name));
					if (mx >= x && mx < x + w) {
						click();
						if (!name.equals(category)) {
							category = name;
							runSearch();
						}
						return true;
					}
					x += w + 4;
				}
			}
		}

		// List (+ install buttons) — only while the list is actually on screen
		if (!listVisible() || my < listTop() || my >= listBottom() || mx >= MARGIN + listAreaW()) return false;
		int max = maxScroll();
		// A click within 5 px of the right edge jumps proportionally: a click a quarter of the way
		// down sets the scroll to 0.25 × max.
		if (max > 0 && mx >= MARGIN + listAreaW() - 5) {
			setScroll((my - listTop()) / (listBottom() - listTop()) * max);
			return true;
		}
		// The button is tested before the row body because it lies inside the row.
		for (int i = 0; i < rowCount(); i++) {
			LanvoZoScreen.Rect r = buttonRect(i);
			if (r.contains(mx, my)) {
				Install s = rowState(i);
				if (s == Install.NONE || s == Install.FAILED || s == Install.ARMED) {
					click();
					if (tab == Tab.BROWSE) requestInstall(rowSel(i));
					else update(updates.get(i));
				}
				// Clicks on buttons in other states are consumed and do nothing, so they never
				// open the detail panel.
				return true;
			}
			if (Ui.inside(mx, my, MARGIN, rowY(i), listW(), ROW_H)) {
				click();
				openDetail(rowSel(i));
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean onDrag(Click event, double dx, double dy) {
		// Dragging inside a band from 6 px left to 4 px right of the list edge moves the
		// scrollbar; any other drag goes to the default handler.
		int max = maxScroll();
		if (listVisible() && max > 0 && event.x() >= MARGIN + listAreaW() - 6
				&& event.x() < MARGIN + listAreaW() + 4) {
			setScroll((event.y() - listTop()) / (listBottom() - listTop()) * max);
			return true;
		}
		return superDrag(event, dx, dy);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
		// Priority: the detail panel under the pointer, then the chip strip, then the list. viewH
		// repeats drawDetail's body height of the list height minus 46 - 32.
		if (selected != null && Ui.inside(mx, my, panelX(), listTop(), panelW(), listBottom() - listTop())) {
			int viewH = listBottom() - listTop() - 46 - 32;
			detailScroll = Math.max(0, Math.min(detailScroll - scrollY * 30, Math.max(0, detailContent - viewH)));
		} else if (tab == Tab.BROWSE && my >= CHIP_ROW_Y && my < CHIP_ROW_Y + CHIP_H && mx >= chipX0()) {
			// One wheel notch moves the chips 40 px.
			chipScroll = Math.max(0, Math.min(chipScroll - scrollY * 40, maxChipScroll()));
		} else if (listVisible()) {
			// One wheel notch moves the list one row (37 px).
			setScroll(curScroll() - scrollY * PITCH);
		}
		// Always true, so the wheel event never reaches anything else.
		return true;
	}

	@Override
	protected boolean onKey(Key event) {
		int key = event.key();
		// Enter in the search box cancels the pending debounce and searches right away.
		if ((key == Keys.ENTER || key == Keys.KP_ENTER) && tab == Tab.BROWSE && getFocused() == search) {
			searchAt = 0L;
			runSearch();
			return true;
		}
		// An open detail panel owns Esc: the first press closes it, the next the screen.
		if (key == Keys.ESCAPE && selected != null) {
			closeDetail();
			return true;
		}
		// With the panel closed, Esc first clears the search text. The responder then schedules a
		// debounced search, and the next Esc reaches the default handling.
		if (key == Keys.ESCAPE && tab == Tab.BROWSE && !query.isEmpty()) {
			search.setValue("");
			return true;
		}
		return superKey(event);
	}

	private void click() {
		// The standard UI click sound at normal pitch.
		minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
	}

	@Override
	public void onClose() {
		// Returns to the screen that opened this one instead of closing the GUI.
		ClientCompat.setScreen(minecraft, parent);
	}

	// --- test/automation hooks --------------------------------------------------------------

	/** Center of every live target {@code [x, y]}: the per-frame detail-panel hit rectangles plus
	 *  the screen's visible registered widgets. */
	public List<int[]> testTargets() {
		// Centres are half the width and height from each rect's corner; the list reflects the
		// last frame drawn.
		List<int[]> out = new ArrayList<>();
		for (Hot h : List.copyOf(hot)) {
			out.add(new int[] {h.rect().x() + h.rect().width() / 2, h.rect().y() + h.rect().height() / 2});
		}
		// The registered controls — read from the screen (addRenderableWidget tracks them).
		for (GuiEventListener child : children()) {
			if (child instanceof AbstractWidget w && w.visible) {
				out.add(new int[] {w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2});
			}
		}
		return out;
	}

	public int hitCount() { return hits.size(); }
	public boolean isLoading() { return loading; }
	public String error() { return error; }
	public String toastText() { return toast == null ? null : toast.getString(); }
	/**
	 * Every current install note joined with " | ", in map order.
	 */
	public String installNotesText() { return String.join(" | ", installNotes.values()); }

	/** Sets the query and starts the search right away (tests). */
	public void setQuery(String text) {
		// setValue triggers the responder, which updates query and schedules a search. The
		// deadline is then cleared and the search runs at once.
		search.setValue(text);
		searchAt = 0L;
		runSearch();
	}

	/** Selects a category chip by name and starts the search (tests). */
	public void setCategory(String name) {
		// Searches even when the category has not changed.
		category = name;
		runSearch();
	}

	public int categoryCount() { return categories.size(); }

	/** Runs the confirmed install for one loaded hit (the button path adds the
	 *  confirmation). */
	public boolean installSlug(String slug) {
		// Calls install directly, skipping the arming step, and only looks at hits already loaded.
		for (ModrinthClient.Hit h : hits) {
			if (h.slug().equals(slug)) { install(Sel.of(h)); return true; }
		}
		return false;
	}

	/** Clicks the install button for one loaded hit, honoring the config's confirmation exactly
	 *  like the real button (config on: first call arms, second installs; config off: one call
	 *  installs). Returns true when the hit was found. */
	public boolean clickInstallSlug(String slug) {
		for (ModrinthClient.Hit h : hits) {
			if (h.slug().equals(slug)) { requestInstall(Sel.of(h)); return true; }
		}
		return false;
	}

	/** Install state of a hit in the current list, by slug (e.g. "INSTALLED", "FAILED") or null. */
	public String installState(String slug) {
		for (ModrinthClient.Hit h : hits) {
			// Goes through stateOf, so it reports the same derived state as the row button.
			if (h.slug().equals(slug)) return stateOf(Sel.of(h)).name();
		}
		return null;
	}

	/** Opens a hit's detail panel (same path as clicking its card) and starts loading it.
	 *  Returns true when the hit was found. */
	public boolean openDetailSlug(String slug) {
		for (ModrinthClient.Hit h : hits) {
			if (h.slug().equals(slug)) { openDetail(Sel.of(h)); return true; }
		}
		return false;
	}

	public boolean detailLoading() { return detailLoading; }
	public String detailError() { return detailError; }

	/** Which detail fields carry content. */
	public List<String> detailFilled() {
		List<String> filled = new ArrayList<>();
		// Empty while nothing is selected or the details have not arrived.
		if (selected == null || details == null) return filled;
		ModrinthClient.Project p = details.project();
		record Field(String name, boolean filled) {}
		for (Field f : List.of(
				new Field("title", !p.title().isEmpty()),
				new Field("author", !selected.author().isEmpty()),
				new Field("description", !p.description().isEmpty()),
				new Field("body", !p.body().isEmpty()),
				new Field("categories", !p.categories().isEmpty()),
				new Field("downloads", p.downloads() > 0),
				new Field("followers", p.followers() > 0),
				new Field("updated", !p.updated().isEmpty()),
				new Field("license", !p.license().isEmpty()),
				new Field("client", !p.clientSide().isEmpty()),
				new Field("version", details.version() != null && !details.version().number().isEmpty()),
				new Field("links", !p.links().isEmpty()))) {
			if (f.filled()) filled.add(f.name());
		}
		return filled;
	}

	/** Closes the detail panel. */
	public void closeDetailForTest() { closeDetail(); }

	/** Re-runs the layout at a forced size. */
	public void resizeForTest(int w, int h) { layoutFor(w, h); }

	/** Switches to the Updates tab. */
	public void showUpdates() { setTab(Tab.UPDATES); }
	/**
	 * Compact status strings: "idle", "loading", "ok:<count>" or "error:<message>".
	 */
	public String updatesStatus() {
		return switch (updatesState) {
			case IDLE -> "idle";
			case LOADING -> "loading";
			case DONE -> "ok:" + updates.size();
			case ERROR -> "error:" + updatesError;
		};
	}

	/** A clickable/hoverable target recorded during the last frame, in screen coordinates. */
	private record Hot(LanvoZoScreen.Rect rect, Runnable action, String tooltip) {
	}

	/** A list row or detail subject, built from a search hit or an update. */
	private record Sel(String projectId, String slug, String title, String author, String iconUrl,
					   String description, List<String> categories) {
		/**
		 * Copies every display field from a search hit.
		 */
		static Sel of(ModrinthClient.Hit h) {
			return new Sel(h.projectId(), h.slug(), h.title(), h.author(), h.iconUrl(), h.description(), h.categories());
		}

		/**
		 * An update row has no author, description or categories, so the panel header leaves out
		 * the author and the list shows no summary tooltip.
		 */
		static Sel of(ModrinthClient.Update u) {
			return new Sel(u.projectId(), u.slug(), u.title(), "", u.iconUrl(), "", List.of());
		}
	}
}

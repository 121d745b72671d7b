/*
 * Lets the player edit one portal's name, destination mode, local save folder, remote server name,
 * address and port, and hue, then sends them all to the server in a single
 * WorldLinkPortalConfigPacket. Starting values are read from the block entity once in the
 * constructor, and the init override builds the widgets from them. The mode buttons change
 * destinationMode and call refreshModeWidgets so that only the chosen mode's fields are active,
 * and a button cycles through save folders found by WorldLinkSaveDiscovery. Save validates the
 * active mode's fields, reporting problems in the status line, and only a passing check sends the
 * packet and closes the screen.
 */
package com.lanlevio.worldlink.client.screen;

import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity;
import com.lanlevio.worldlink.client.WorldLinkSaveDiscovery;
import com.lanlevio.worldlink.network.WorldLinkNetwork;
import com.lanlevio.worldlink.network.WorldLinkPortalConfigPacket;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Client-only GUI for configuring a WorldLink portal.
 */
public class WorldLinkPortalConfigScreen extends Screen {
    /**
     * Panel size is shared by init and render; both centre it horizontally and use the same top
     * formula, so widget rows and their drawn labels stay aligned.
     */
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 224;
    private static final int FIELD_WIDTH = 216;
    private static final int FIELD_HEIGHT = 14;

    private static final int LABEL_COLOR = 0xFFE0E0E0;
    private static final int MUTED_COLOR = 0xFF9A9A9A;
    private static final int ERROR_COLOR = 0xFFFF5555;
    private static final int SUCCESS_COLOR = 0xFF55FF55;
    private static final int PANEL_COLOR = 0xD0101010;
    private static final int PANEL_BORDER_COLOR = 0xFF505050;

    private final BlockPos portalPos;
    private final String portalId;

    /**
     * Mutable: the mode buttons replace it, and its value at Save time is what the packet carries.
     */
    private WorldLinkPortalBlockEntity.DestinationMode destinationMode;

    private EditBox portalNameField;
    private EditBox localSaveFolderField;
    private EditBox remoteServerNameField;
    private EditBox remoteAddressField;
    private EditBox remotePortField;
    private Button localModeButton;
    private Button remoteModeButton;
    private HueSlider hueSlider;
    private Button detectedWorldButton;
    /**
     * Starts empty and is filled in init; detectedWorldIndex is -1 whenever the field text matches
     * no detected name.
     */
    private List<String> detectedLocalWorlds = List.of();
    private int detectedWorldIndex = -1;

    /**
     * Snapshot of the portal taken at construction; later changes to the block entity are not
     * reflected in an open screen.
     */
    private final String initialPortalName;
    private final String initialLocalSaveFolder;
    private final String initialRemoteServerName;
    private final String initialRemoteAddress;
    private final int initialRemotePort;
    private final float initialPortalHue;

    /**
     * An empty message means no status line is drawn.
     */
    private String statusMessage = "";
    private int statusColor = MUTED_COLOR;

    public WorldLinkPortalConfigScreen(WorldLinkPortalBlockEntity portal) {
        super(Component.m_237113_("WorldLink Portal Configuration"));

        // A null portal is rejected outright, since every initial value below is read from it.
        if (portal == null) {
            throw new IllegalArgumentException("WorldLinkPortalConfigScreen requires a portal BlockEntity.");
        }

        this.portalPos = portal.m_58899_().m_7949_();
        this.portalId = safeString(portal.getPortalId());
        // A null mode falls back to AUTOMATIC, which neither mode button selects, so
        // refreshModeWidgets greys out every destination field and Save skips both validations.
        this.destinationMode = portal.getDestinationMode() == null
                ? WorldLinkPortalBlockEntity.DestinationMode.AUTOMATIC
                : portal.getDestinationMode();

        this.initialPortalName = safeString(portal.getPortalName());
        this.initialLocalSaveFolder = safeString(portal.getLocalSaveFolder());
        this.initialRemoteServerName = safeString(portal.getRemoteServerName());
        this.initialRemoteAddress = safeString(portal.getRemoteAddress());
        this.initialRemotePort = portal.getRemotePort();
        this.initialPortalHue = normalizeHue(portal.getPortalHue());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The top is clamped to 4 so the panel stays on screen when the window is shorter than
        // 224; for example, height 200 gives (200 - 224) / 2 = -12, which is raised to 4.
        int panelTop = Math.max(4, (this.f_96544_ - PANEL_HEIGHT) / 2);
        int centerX = this.f_96543_ / 2;
        int fieldX = centerX - FIELD_WIDTH / 2;

        // Row offsets from the panel top; render draws each label 11 pixels above its row (the
        // name label at +18, its field at +29).
        int portalNameY = panelTop + 29;
        int destinationY = panelTop + 56;
        int localWorldY = panelTop + 88;
        int remoteNameY = panelTop + 117;
        int remoteAddressY = panelTop + 146;
        int hueY = panelTop + 175;
        int buttonsY = panelTop + 202;

        portalNameField = new EditBox(this.f_96547_, fieldX, portalNameY, FIELD_WIDTH, FIELD_HEIGHT, Component.m_237113_("Portal Name"));
        portalNameField.m_94199_(64);
        // A blank stored name is shown as the same default that Save falls back to.
        portalNameField.m_94144_(initialPortalName.isBlank() ? "WorldLink Portal" : initialPortalName);
        this.m_142416_(portalNameField);

        int modeButtonWidth = 104;
        localModeButton = Button.m_253074_(Component.m_237113_("Local World"), button -> {
            destinationMode = WorldLinkPortalBlockEntity.DestinationMode.LOCAL_WORLD;
            refreshModeWidgets();
        }).m_252987_(centerX - modeButtonWidth - 4, destinationY, modeButtonWidth, FIELD_HEIGHT + 2).m_253136_();
        this.m_142416_(localModeButton);

        remoteModeButton = Button.m_253074_(Component.m_237113_("Remote Server"), button -> {
            destinationMode = WorldLinkPortalBlockEntity.DestinationMode.REMOTE_SERVER;
            refreshModeWidgets();
        }).m_252987_(centerX + 4, destinationY, modeButtonWidth, FIELD_HEIGHT + 2).m_253136_();
        this.m_142416_(remoteModeButton);

        localSaveFolderField = new EditBox(this.f_96547_, fieldX, localWorldY, 140, FIELD_HEIGHT, Component.m_237113_("Local World ID"));
        localSaveFolderField.m_94199_(255);
        localSaveFolderField.m_94144_(initialLocalSaveFolder);
        this.m_142416_(localSaveFolderField);

        // The index is synced before the button is created so that its first label is already
        // right.
        detectedLocalWorlds = WorldLinkSaveDiscovery.discoverLocalWorlds();
        syncDetectedWorldIndexToField();

        detectedWorldButton = Button.m_253074_(Component.m_237113_(detectedWorldButtonText()), button -> cycleDetectedWorld())
                .m_252987_(fieldX + FIELD_WIDTH - 70, localWorldY, 70, FIELD_HEIGHT)
                .m_253136_();
        this.m_142416_(detectedWorldButton);

        remoteServerNameField = new EditBox(this.f_96547_, fieldX, remoteNameY, FIELD_WIDTH, FIELD_HEIGHT, Component.m_237113_("Server Name"));
        remoteServerNameField.m_94199_(128);
        remoteServerNameField.m_94144_(initialRemoteServerName);
        this.m_142416_(remoteServerNameField);

        remoteAddressField = new EditBox(this.f_96547_, fieldX, remoteAddressY, FIELD_WIDTH - 60, FIELD_HEIGHT, Component.m_237113_("Server Address"));
        remoteAddressField.m_94199_(255);
        remoteAddressField.m_94144_(initialRemoteAddress);
        this.m_142416_(remoteAddressField);

        remotePortField = new EditBox(this.f_96547_, fieldX + FIELD_WIDTH - 54, remoteAddressY, 54, FIELD_HEIGHT, Component.m_237113_("Port"));
        remotePortField.m_94199_(5);
        remotePortField.m_94153_(WorldLinkPortalConfigScreen::isNumericOrBlank);
        // A stored port of zero or less is shown as 25565, the same value parsePort uses for a
        // blank field.
        remotePortField.m_94144_(Integer.toString(initialRemotePort <= 0 ? 25565 : initialRemotePort));
        this.m_142416_(remotePortField);

        hueSlider = new HueSlider(fieldX, hueY, FIELD_WIDTH, FIELD_HEIGHT, initialPortalHue);
        this.m_142416_(hueSlider);

        this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), button -> saveConfiguration())
                .m_252987_(centerX - 88, buttonsY, 84, FIELD_HEIGHT + 2)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                .m_252987_(centerX + 4, buttonsY, 84, FIELD_HEIGHT + 2)
                .m_253136_());

        // Runs last because it updates every mode-dependent widget created above.
        refreshModeWidgets();
    }

    /**
     * Brackets mark the selected mode button; the active mode's fields are passed true and drawn
     * white, while the other mode's fields are passed false and drawn grey.
     */
    private void refreshModeWidgets() {
        boolean localSelected = destinationMode == WorldLinkPortalBlockEntity.DestinationMode.LOCAL_WORLD;
        boolean remoteSelected = destinationMode == WorldLinkPortalBlockEntity.DestinationMode.REMOTE_SERVER;

        localModeButton.m_93666_(Component.m_237113_(localSelected ? "[ Local World ]" : "Local World"));
        remoteModeButton.m_93666_(Component.m_237113_(remoteSelected ? "[ Remote Server ]" : "Remote Server"));

        localSaveFolderField.m_94186_(localSelected);
        localSaveFolderField.m_94202_(localSelected ? 0xFFFFFFFF : 0xFF777777);

        if (detectedWorldButton != null) {
            // The detected-world button is active only in local mode with at least one detected
            // world.
            detectedWorldButton.f_93623_ = localSelected && !detectedLocalWorlds.isEmpty();
        }

        remoteServerNameField.m_94186_(remoteSelected);
        remoteServerNameField.m_94202_(remoteSelected ? 0xFFFFFFFF : 0xFF777777);

        remoteAddressField.m_94186_(remoteSelected);
        remoteAddressField.m_94202_(remoteSelected ? 0xFFFFFFFF : 0xFF777777);

        remotePortField.m_94186_(remoteSelected);
        remotePortField.m_94202_(remoteSelected ? 0xFFFFFFFF : 0xFF777777);
    }

    /**
     * Resolves the field's current text to a list position, ignoring case and surrounding spaces,
     * so a typed name that matches a detected world is picked up.
     */
    private void syncDetectedWorldIndexToField() {
        detectedWorldIndex = -1;

        if (detectedLocalWorlds == null || detectedLocalWorlds.isEmpty()) {
            return;
        }

        String currentValue = safeString(localSaveFolderField.m_94155_());
        for (int i = 0; i < detectedLocalWorlds.size(); i++) {
            if (detectedLocalWorlds.get(i).equalsIgnoreCase(currentValue)) {
                detectedWorldIndex = i;
                return;
            }
        }
    }

    private void cycleDetectedWorld() {
        if (destinationMode != WorldLinkPortalBlockEntity.DestinationMode.LOCAL_WORLD) {
            return;
        }

        if (detectedLocalWorlds == null || detectedLocalWorlds.isEmpty()) {
            setError("No local worlds were detected.");
            return;
        }

        // Resyncing first makes cycling continue from whatever the player typed: with three worlds
        // and the field matching index 2, the next pick wraps to (2 + 1) % 3 = 0, and with no
        // match, -1 becomes 0.
        syncDetectedWorldIndexToField();
        detectedWorldIndex = (detectedWorldIndex + 1) % detectedLocalWorlds.size();
        String selectedWorld = detectedLocalWorlds.get(detectedWorldIndex);
        localSaveFolderField.m_94144_(selectedWorld);
        detectedWorldButton.m_93666_(Component.m_237113_(detectedWorldButtonText()));

        statusMessage = "Selected: " + selectedWorld;
        statusColor = SUCCESS_COLOR;
    }

    /**
     * Shows "None" when no worlds were detected, "Next >" when the field currently matches one,
     * and "Worlds >" otherwise; the label is only recomputed in init and after cycling.
     */
    private String detectedWorldButtonText() {
        if (detectedLocalWorlds == null || detectedLocalWorlds.isEmpty()) {
            return "None";
        }

        return detectedWorldIndex >= 0 && detectedWorldIndex < detectedLocalWorlds.size()
                ? "Next >"
                : "Worlds >";
    }

    private void saveConfiguration() {
        String portalName = safeString(portalNameField.m_94155_());
        if (portalName.isBlank()) {
            portalName = "WorldLink Portal";
        }

        // The port is parsed in every mode but range-checked only in remote mode; outside it, the
        // parsed value, possibly -1, still goes into the packet.
        int port = parsePort(remotePortField.m_94155_());

        if (destinationMode == WorldLinkPortalBlockEntity.DestinationMode.LOCAL_WORLD) {
            String localSaveFolder = safeString(localSaveFolderField.m_94155_());
            if (localSaveFolder.isBlank()) {
                setError("Choose or enter a destination world.");
                return;
            }

            // Checked against this client's own saves folder, with the same bare-name and
            // level.dat rules as discovery.
            if (!WorldLinkSaveDiscovery.localWorldExists(localSaveFolder)) {
                setError("Local world not found: " + localSaveFolder);
                return;
            }
        }

        if (destinationMode == WorldLinkPortalBlockEntity.DestinationMode.REMOTE_SERVER) {
            if (safeString(remoteAddressField.m_94155_()).isBlank()) {
                setError("Enter the remote server address.");
                return;
            }
            // Blank becomes 25565 and unparsable text becomes -1, which fails here just like 0 or
            // 70000.
            if (port < 1 || port > 65535) {
                setError("Server port must be between 1 and 65535.");
                return;
            }
        }

        // Fields of the inactive mode are sent too, so their values travel with the packet as
        // typed.
        WorldLinkPortalConfigPacket packet = new WorldLinkPortalConfigPacket(
                portalPos,
                portalId,
                portalName,
                destinationMode,
                safeString(localSaveFolderField.m_94155_()),
                safeString(remoteServerNameField.m_94155_()),
                safeString(remoteAddressField.m_94155_()),
                port,
                hueSlider.getHue()
        );

        WorldLinkNetwork.sendToServer(packet);

        statusMessage = "Configuration sent.";
        statusColor = SUCCESS_COLOR;
        // Closes through the same override that the Cancel button calls.
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        int panelLeft = (this.f_96543_ - PANEL_WIDTH) / 2;
        int panelTop = Math.max(4, (this.f_96544_ - PANEL_HEIGHT) / 2);
        int panelRight = panelLeft + PANEL_WIDTH;
        int panelBottom = panelTop + PANEL_HEIGHT;
        int centerX = this.f_96543_ / 2;
        int fieldX = centerX - FIELD_WIDTH / 2;

        // One fill draws the panel, then four one-pixel strips along its edges form the border.
        graphics.m_280509_(panelLeft, panelTop, panelRight, panelBottom, PANEL_COLOR);
        graphics.m_280509_(panelLeft, panelTop, panelRight, panelTop + 1, PANEL_BORDER_COLOR);
        graphics.m_280509_(panelLeft, panelBottom - 1, panelRight, panelBottom, PANEL_BORDER_COLOR);
        graphics.m_280509_(panelLeft, panelTop, panelLeft + 1, panelBottom, PANEL_BORDER_COLOR);
        graphics.m_280509_(panelRight - 1, panelTop, panelRight, panelBottom, PANEL_BORDER_COLOR);

        graphics.m_280653_(this.f_96547_, Component.m_237113_("Portal Configuration"), centerX, panelTop + 7, 0xFFFFFFFF);

        graphics.m_280056_(this.f_96547_, "Portal Name", fieldX, panelTop + 18, LABEL_COLOR, false);
        graphics.m_280056_(this.f_96547_, "Destination", fieldX, panelTop + 45, LABEL_COLOR, false);
        graphics.m_280056_(this.f_96547_, "Local World ID / Save Folder", fieldX, panelTop + 77,
                destinationMode == WorldLinkPortalBlockEntity.DestinationMode.LOCAL_WORLD ? LABEL_COLOR : MUTED_COLOR, false);
        graphics.m_280056_(this.f_96547_, "Remote Server Name", fieldX, panelTop + 106,
                destinationMode == WorldLinkPortalBlockEntity.DestinationMode.REMOTE_SERVER ? LABEL_COLOR : MUTED_COLOR, false);
        graphics.m_280056_(this.f_96547_, "Address", fieldX, panelTop + 135,
                destinationMode == WorldLinkPortalBlockEntity.DestinationMode.REMOTE_SERVER ? LABEL_COLOR : MUTED_COLOR, false);
        graphics.m_280056_(this.f_96547_, "Port", fieldX + FIELD_WIDTH - 54, panelTop + 135,
                destinationMode == WorldLinkPortalBlockEntity.DestinationMode.REMOTE_SERVER ? LABEL_COLOR : MUTED_COLOR, false);
        graphics.m_280056_(this.f_96547_, "Portal Hue", fieldX, panelTop + 164, LABEL_COLOR, false);

        // The swatch previews the slider's current hue each frame as a 16-pixel black square with
        // a 12-pixel colour square inset by 2, to the right of the slider row.
        if (hueSlider != null) {
            int previewColor = hueToArgb(hueSlider.getHue());
            int swatchX = fieldX + FIELD_WIDTH + 6;
            int swatchY = panelTop + 174;
            graphics.m_280509_(swatchX, swatchY, swatchX + 16, swatchY + 16, 0xFF000000);
            graphics.m_280509_(swatchX + 2, swatchY + 2, swatchX + 14, swatchY + 14, previewColor);
        }

        // Drawn between the hue slider and the buttons in statusColor, which setError and the
        // success paths set.
        if (!statusMessage.isBlank()) {
            graphics.m_280653_(this.f_96547_, Component.m_237113_(statusMessage), centerX, panelTop + 191, statusColor);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void setError(String message) {
        this.statusMessage = message;
        this.statusColor = ERROR_COLOR;
    }

    /**
     * Blank becomes 25565, and anything Integer.parseInt rejects becomes -1, so the range check in
     * saveConfiguration reports it.
     */
    private static int parsePort(String value) {
        String cleaned = safeString(value);
        if (cleaned.isBlank()) {
            return 25565;
        }

        try {
            return Integer.parseInt(cleaned);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static boolean isNumericOrBlank(String value) {
        // Used as the port field's filter; blank passes so the field can be emptied, and
        // Character.isDigit also accepts non-ASCII Unicode digits, which Integer.parseInt parses
        // as well.
        return value == null || value.isBlank() || value.chars().allMatch(Character::isDigit);
    }

    private static String safeString(String value) {
        return value == null ? "" : value.trim();
    }

    private static float normalizeHue(float hue) {
        // NaN and infinities become 120; otherwise the hue is wrapped into [0, 360), so -30 % 360
        // = -30 plus 360 gives 330, and 370 gives 10.
        if (Float.isNaN(hue) || Float.isInfinite(hue)) {
            return 120.0F;
        }

        float normalized = hue % 360.0F;
        if (normalized < 0.0F) {
            normalized += 360.0F;
        }
        return normalized;
    }

    /**
     * Converts a hue to opaque ARGB at full saturation and brightness: the hue picks one of six
     * 60-degree sectors and f is the position inside it. For example, 90 gives sector 1.5, i = 1
     * and f = 0.5, so r = q = 0.5, g = 1 and b = 0, and the result is 0xFF80FF00 after 127.5
     * rounds to 128.
     */
    private static int hueToArgb(float hue) {
        float h = normalizeHue(hue);
        float sector = h / 60.0F;
        int i = (int) Math.floor(sector);
        float f = sector - i;
        float q = 1.0F - f;
        float t = f;

        float r;
        float g;
        float b;

        // i % 6 folds a tiny negative hue, which normalises to exactly 360.0 in float, back into
        // sector 0; default covers sector 5.
        switch (i % 6) {
            case 0 -> {
                r = 1.0F;
                g = t;
                b = 0.0F;
            }
            case 1 -> {
                r = q;
                g = 1.0F;
                b = 0.0F;
            }
            case 2 -> {
                r = 0.0F;
                g = 1.0F;
                b = t;
            }
            case 3 -> {
                r = 0.0F;
                g = q;
                b = 1.0F;
            }
            case 4 -> {
                r = t;
                g = 0.0F;
                b = 1.0F;
            }
            default -> {
                r = 1.0F;
                g = 0.0F;
                b = q;
            }
        }

        // Each channel is scaled to 0–255 and packed below alpha 0xFF in the top byte.
        int red = Math.round(r * 255.0F);
        int green = Math.round(g * 255.0F);
        int blue = Math.round(b * 255.0F);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * A slider whose stored fraction maps linearly to 0–359 degrees; moving it only changes its
     * label until Save reads getHue.
     */
    private static final class HueSlider extends AbstractSliderButton {
        private HueSlider(int x, int y, int width, int height, float hue) {
            // The initial fraction is hue / 359, so 120 gives about 0.334; the label update is
            // called once so the starting text already shows the hue.
            super(x, y, width, height, Component.m_237119_(), normalizeHue(hue) / 359.0);
            m_5695_();
        }

        private float getHue() {
            // Inverse of the constructor mapping: fraction 1.0 gives 359, and normalizeHue keeps
            // the result in range.
            return normalizeHue((float) (this.f_93577_ * 359.0));
        }

        @Override
        protected void m_5695_() {
            float hue = getHue();
            // Locale.ROOT keeps the number format independent of the player's locale, and %.0f
            // rounds to whole degrees.
            this.m_93666_(Component.m_237113_(String.format(Locale.ROOT, "Hue: %.0f°", hue)));
        }

        @Override
        protected void m_5697_() {
            // No immediate server sync here. Saving the configuration sends the hue.
        }
    }
}

/*
 * Declares WorldLink's Forge TOML settings and builds them into one spec. A static initializer
 * defines every value on a single ForgeConfigSpec.Builder, in order. It nests them in a WorldLink
 * table with General and PlayerTransfer subtables, so a key such as portalCooldown lives at
 * WorldLink.General.portalCooldown. Each setting is a public static handle, and SPEC is the built
 * result that carries all of them. The handles become usable only once Forge has loaded that spec
 * from the config file.
 */
package com.lanlevio.worldlink.config;

import com.lanlevio.worldlink.player.transfer.WorldLinkRealTransferRelayDiagnostic;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Central configuration for WorldLink.
 *
 * <p>This class is the single source of truth for WorldLink's TOML
 * configuration keys, defaults, validation ranges, and explanatory comments.
 */
public final class WorldLinkConfig {
    /**
     * The private constructor keeps the class from being instantiated, because it only holds
     * static handles that are filled once during class initialization.
     */
    private WorldLinkConfig() {
    }

    /**
     * This is assigned last in the static block, after every value has been defined and both
     * tables popped, so the built spec covers all of the handles below.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Cooldown between portal transfers, in seconds.
     */
    public static final ForgeConfigSpec.IntValue PORTAL_COOLDOWN;

    /**
     * Seconds after arrival during which WorldLink ignores its portals.
     */
    public static final ForgeConfigSpec.IntValue ARRIVAL_PROTECTION_TIME;

    /**
     * Whether this installation exports player data during travel.
     */
    public static final ForgeConfigSpec.BooleanValue PLAYER_DATA_TRANSFER_ENABLED;

    /**
     * Shared directory used for persistent durable player-transfer storage.
     *
     * <p>The path may be absolute or relative to the Minecraft instance/server
     * working directory.
     */
    public static final ForgeConfigSpec.ConfigValue<String> TRANSFER_STORAGE_DIRECTORY;

    /**
     * Durable player-transfer storage/recovery backend.
     *
     * <p>FILE preserves the existing filesystem-backed transfer store. BROKER
     * configures a WorldLink Transfer Broker as the durable storage/recovery
     * backend. The setting does not disable CLIENT_RELAY travel in either case.
     */
    public static final ForgeConfigSpec.ConfigValue<String> TRANSFER_STORAGE_MODE;

    /**
     * Base URL of the WorldLink Transfer Broker used when TransferStorageMode is BROKER.
     */
    public static final ForgeConfigSpec.ConfigValue<String> BROKER_URL;

    /**
     * Shared secret used by broker transfer storage mode.
     */
    public static final ForgeConfigSpec.ConfigValue<String> BROKER_SECRET;

    /**
     * Stable identity for this WorldLink installation when using broker storage mode.
     */
    public static final ForgeConfigSpec.ConfigValue<String> BROKER_SERVER_ID;

    /**
     * Shared secret the client relay's envelopes are signed with at the source and verified with
     * at the destination.
     */
    public static final ForgeConfigSpec.ConfigValue<String> RELAY_SECRET;

    /**
     * How long a pending transfer remains claimable.
     */
    public static final ForgeConfigSpec.IntValue TRANSFER_EXPIRATION_MINUTES;



    /**
     * How long an EXPIRED pending transfer may remain on disk before cleanup
     * may delete it, in hours.
     *
     * <p>This permits administrators to manually recover or inspect transfers
     * that could not be restored.
     */
    public static final ForgeConfigSpec.IntValue EXPIRED_PENDING_RETENTION_HOURS;

    /**
     * How long successfully consumed transfer archives may remain in
     * {@code consumed/}, in days.
     */
    public static final ForgeConfigSpec.IntValue CONSUMED_TRANSFER_RETENTION_DAYS;

    /**
     * Whether WorldLink automatically removes safely expired transfer files.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_TRANSFER_CLEANER;

    /**
     * How often durable transfer storage is checked for cleanup, in minutes.
     */
    public static final ForgeConfigSpec.IntValue TRANSFER_CLEANUP_INTERVAL_MINUTES;

    static {
        // One builder serves the whole file, and the order of the define calls below becomes the
        // order of keys in the generated TOML. Java requires each static final handle to be
        // assigned exactly once in this block.
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // This opens the outer WorldLink table. The matching pop is the last one before build(),
        // so every key sits beneath it.
        builder.push("WorldLink");

        // The General subtable holds only the two portal timing values. It must be popped before
        // PlayerTransfer is pushed, or PlayerTransfer would nest inside General.
        builder.push("General");

        // defineInRange enforces 0 to 60 seconds with a default of 5, so an out-of-range file
        // value is corrected back to the default. A value of 0 is accepted.
        PORTAL_COOLDOWN = builder
                .comment("Cooldown between portal transfers, in seconds.")
                .defineInRange("portalCooldown", 5, 0, 60);

        // This uses the same 0 to 60 second range and default of 5 as the cooldown, but it is a
        // separate key, so the two can be tuned independently.
        ARRIVAL_PROTECTION_TIME = builder
                .comment("Number of seconds after arrival during which WorldLink portals are ignored.")
                .defineInRange("arrivalProtectionTime", 5, 0, 60);

        // This closes General and returns the builder to the WorldLink table, so the next push
        // creates a sibling subtable.
        builder.pop();

        // Every remaining define lands under WorldLink.PlayerTransfer until the pop that follows
        // the cleanup interval.
        builder.push("PlayerTransfer");


        // This is a plain boolean with no validator, and its default is true. The comment text
        // says it is independent of transferStorageMode, but nothing in this spec links the two
        // keys.
        PLAYER_DATA_TRANSFER_ENABLED = builder
                .comment(
                        "Whether this WorldLink installation exports player data during travel.",
                        "",
                        "Default: true.",
                        "",
                        "true:",
                        "    Normal WorldLink behavior. Player data is captured and transferred.",
                        "",
                        "false:",
                        "    Travel remains available, but no player-data transfer is created.",
                        "",
                        "This is useful for Creative or other unrestricted worlds where",
                        "players must not export items or other transferable player state.",
                        "",
                        "This setting is independent of transferStorageMode.",
                        "FILE and BROKER remain storage-backend choices when player-data transfer is enabled."
                )
                .define("playerDataTransferEnabled", true);
        // Any string is accepted here, including an empty one, because define has no validator.
        // Relative paths such as the default ../WorldLink-Transfers are not resolved by this
        // class.
        TRANSFER_STORAGE_DIRECTORY = builder
                .comment(
                        "Shared directory used for persistent WorldLink player transfers.",
                        "",
                        "IMPORTANT:",
                        "Every filesystem-connected WorldLink installation participating in the same transfer network",
                        "must resolve this setting to the SAME physical directory.",
                        "",
                        "The path may be relative or absolute.",
                        "",
                        "Relative paths are resolved against the Minecraft instance/server working directory.",
                        "",
                        "Canonical default:",
                        "",
                        "    ../WorldLink-Transfers",
                        "",
                        "This places the transfer directory beside the current Minecraft instance/server directory.",
                        "",
                        "Example:",
                        "",
                        "    WorldLink Network/",
                        "        Client-or-Server-A/",
                        "        Client-or-Server-B/",
                        "        WorldLink-Transfers/",
                        "",
                        "Both participating WorldLink installations can therefore use:",
                        "",
                        "    ../WorldLink-Transfers",
                        "",
                        "WorldLink owns the files inside the pending/ and consumed/ subdirectories.",
                        "Compatibility addons should never directly modify those files."
                )
                .define("transferStorageDirectory", "../WorldLink-Transfers");

        // The validator trims and uppercases the value before comparing it, so "broker" or " File
        // " pass while "S3" or a non-string fails and is reset to FILE. The stored string keeps
        // its original form, so a reader must normalize it the same way before comparing.
        TRANSFER_STORAGE_MODE = builder
                .comment(
                        "WorldLink durable player-transfer storage backend.",
                        "",
                        "CLIENT_RELAY is the primary authenticated transport for cross-machine travel",
                        "when a relay envelope is available.",
                        "",
                        "This setting selects the durable storage/recovery backend:",
                        "",
                        "    FILE",
                        "        Uses the existing filesystem-backed durable transfer store.",
                        "",
                        "    BROKER",
                        "        Uses a WorldLink Transfer Broker as the durable transfer-storage/recovery backend.",
                        "",
                        "Default: FILE.",
                        "",
                        "BROKER support is configured below."
                )
                .define("transferStorageMode", "FILE", value ->
                        value instanceof String mode
                                && (mode.trim().toUpperCase().equals("FILE")
                                || mode.trim().toUpperCase().equals("BROKER")));

        // This is a free-form string with no URL validation. It defaults to a loopback address on
        // port 8765, which only reaches a broker on the same machine.
        BROKER_URL = builder
                .comment(
                        "Base URL of the WorldLink Transfer Broker.",
                        "",
                        "Used only when transferStorageMode = BROKER.",
                        "",
                        "Example:",
                        "",
                        "    http://127.0.0.1:8765",
                        "",
                        "For transfers between separate machines, configure an address",
                        "that both participating WorldLink installations can reach."
                )
                .define("brokerUrl", "http://127.0.0.1:8765");

        // No validator checks this value, so the CHANGE_ME default is accepted as is. The comment
        // text is the only prompt to replace it.
        BROKER_SECRET = builder
                .comment(
                        "Shared secret used to authenticate this WorldLink installation with the broker.",
                        "",
                        "Used only when transferStorageMode = BROKER.",
                        "",
                        "IMPORTANT:",
                        "Change this from CHANGE_ME before exposing a broker to another machine.",
                        "Every WorldLink installation in the same broker network must use the matching secret."
                )
                .define("brokerSecret", "CHANGE_ME");

        // This is an unvalidated string defaulting to local_client. Because the default is the
        // same on every installation, uniqueness relies entirely on the administrator changing it.
        BROKER_SERVER_ID = builder
                .comment(
                        "Stable identity for this WorldLink installation when using broker storage.",
                        "",
                        "Used only when transferStorageMode = BROKER.",
                        "",
                        "Examples:",
                        "",
                        "    local_client",
                        "    survival_server",
                        "    server_a",
                        "",
                        "Each independently participating installation should use a unique stable ID."
                )
                .define("brokerServerId", "local_client");

        // No validator; a secret under 32 bytes cannot sign, so relay envelopes are then not sent.
        RELAY_SECRET = builder
                .comment(
                        "Shared secret that signs and verifies the player data the client relays between installations.",
                        "",
                        "IMPORTANT:",
                        "Change this from the built-in default, to at least 32 characters.",
                        "Every WorldLink installation the client relays between must use the matching secret."
                )
                .define("relaySecret", WorldLinkRealTransferRelayDiagnostic.DIAGNOSTIC_SECRET);

        // The range is 1 minute to 10080 minutes, which is seven days, with a default of 30. Zero
        // is rejected, so a transfer always has a positive claim window.
        TRANSFER_EXPIRATION_MINUTES = builder
                .comment(
                        "How long a pending WorldLink transfer remains claimable, in minutes.",
                        "",
                        "Default: 30 minutes.",
                        "",
                        "After this time the transfer becomes EXPIRED.",
                        "",
                        "IMPORTANT:",
                        "Expiration does NOT immediately delete the transfer file.",
                        "Expired files remain available for the separate recovery/cleanup retention period below.",
                        "",
                        "Lifecycle:",
                        "",
                        "    CREATED",
                        "       -> claimable",
                        "       -> expiration reached",
                        "       -> EXPIRED"
                )
                .defineInRange("transferExpirationMinutes", 30, 1, 10080);



        // The range is 1 to 8760 hours, which is one year, with a default of 24. With the
        // defaults, cleanup eligibility begins 30 + 24 × 60 = 1470 minutes after a transfer is
        // created.
        EXPIRED_PENDING_RETENTION_HOURS = builder
                .comment(
                        "How long an EXPIRED pending transfer remains on disk before automatic cleanup may delete it.",
                        "",
                        "Default: 24 hours.",
                        "",
                        "This is an administrator recovery/debugging window.",
                        "",
                        "Example with the defaults:",
                        "",
                        "    transferExpirationMinutes = 30",
                        "    expiredPendingRetentionHours = 24",
                        "",
                        "A transfer is therefore:",
                        "",
                        "    claimable for 30 minutes",
                        "    then retained while expired for another 24 hours",
                        "    then eligible for cleanup",
                        "",
                        "Set this higher if you want a longer manual-recovery window."
                )
                .defineInRange("expiredPendingRetentionHours", 24, 1, 8760);

        // The range is 1 to 3650 days, roughly ten years, with a default of 7. This is counted in
        // days, unlike the expired-pending window, which is counted in hours.
        CONSUMED_TRANSFER_RETENTION_DAYS = builder
                .comment(
                        "How long successfully consumed WorldLink transfer archives are retained, in days.",
                        "",
                        "Default: 7 days.",
                        "",
                        "Successfully completed transfers are moved from:",
                        "",
                        "    pending/",
                        "",
                        "to:",
                        "",
                        "    consumed/",
                        "",
                        "Keeping consumed transfers temporarily provides useful transaction history",
                        "for server administrators and debugging.",
                        "",
                        "After this period, the automatic cleaner may delete them."
                )
                .defineInRange("consumedTransferRetentionDays", 7, 1, 3650);

        // This is a plain boolean defaulting to true. The retention windows above are still
        // defined when it is false, so a reader has to check this flag itself before cleaning.
        ENABLE_TRANSFER_CLEANER = builder
                .comment(
                        "Whether WorldLink automatically removes safely expired transfer files.",
                        "",
                        "Default: true.",
                        "",
                        "The cleaner is intentionally conservative.",
                        "",
                        "It will NOT delete a file merely because the file looks unusual.",
                        "",
                        "Pending files are kept if WorldLink cannot safely validate their transfer metadata.",
                        "",
                        "Unknown filenames are ignored.",
                        "Unreadable files are retained.",
                        "Unexpected storage formats are retained.",
                        "Transfer-ID mismatches are retained.",
                        "",
                        "Uncertainty means KEEP."
                )
                .define("enableTransferCleaner", true);


        // The range is 1 to 1440 minutes, which is one day, with a default of 30. The lower bound
        // of 1 rules out a zero interval.
        TRANSFER_CLEANUP_INTERVAL_MINUTES = builder
                .comment(
                        "How often WorldLink scans transfer storage for safely removable files, in minutes.",
                        "",
                        "Default: 30 minutes.",
                        "",
                        "The cleaner scans ONLY the WorldLink pending/ and consumed/ directories.",
                        "",
                        "It does not recursively delete arbitrary files or directories.",
                        "",
                        "A shorter interval cleans files sooner but performs filesystem scans more frequently."
                )
                .defineInRange("transferCleanupIntervalMinutes", 30, 1, 1440);

        // This closes PlayerTransfer. It must come before the next pop so that both tables are
        // closed in reverse order of opening.
        builder.pop();

        // This closes the outer WorldLink table. It balances the first push, leaving the builder
        // at the root before build().
        builder.pop();

        // Building happens after all defines and pops, so the spec includes every handle assigned
        // above. Defining anything on the builder after this point would not be part of SPEC.
        SPEC = builder.build();
    }
}

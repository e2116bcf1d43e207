package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.core.util.AtomicFile;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class AppStorage {
    private static final String PREFERENCES_NAME = "app_storage";
    private static final String KEY_TREE_URI = "storage_tree_uri";

    private static final String[] DATA_DIRECTORIES = {
            "accounts",
            "media",
            "cache",
            "exports"
    };

    private static final String[] ACCOUNT_DIRECTORIES = {
            "profile",
            "characters",
            "stickers"
    };
    private static final String APP_CONFIG_FILE = "app_config.json";
    private static final String STICKERS_DIRECTORY = "stickers";
    private static final String STICKERS_INDEX_FILE = "index.json";
    private static final String PROFILE_DIRECTORY = "profile";
    private static final String AVATAR_FILE = "avatar.jpg";
    private static final String CHARACTERS_DIRECTORY = "characters";
    private static final String CHARACTERS_INDEX_FILE = "index.json";
    private static final String CONVERSATIONS_DIRECTORY = "conversations";
    private static final String MESSAGES_FILE = "messages.json";
    private static final String MEDIA_INDEX_FILE = "media_index.json";
    private static final String CONVERSATION_MEDIA_DIRECTORY = "media";
    private static final String PROFILE_COVER_FILE = "profile_cover.jpg";
    public static final String USER_PORTRAIT_FILE = "user_portrait.jpg";
    public static final String CHARACTER_USER_PORTRAIT_FILE = "user.jpg";
    private static final String REFERENCES_DIRECTORY = "references";
    private static final String CHAT_BACKGROUND_FILE = "chat_background.jpg";
    private static final String USAGE_DIRECTORY = "usage";
    private static final String LOREBOOKS_DIRECTORY = "lorebooks";
    private static final String MEMORY_DIRECTORY = "memory";
    private static final String MEMORY_VECTORS_DIRECTORY = "vectors";
    private static final String CLOUD_RESTORE_MARKER = ".cloud_restore_pending";
    private static final String ARCHIVE_ACCOUNT_PREFIX = "account/";
    private static final String ARCHIVE_URI_PREFIX = "daldenia-backup://account/";
    private static final int REFERENCE_MAX_EDGE = 1536;
    public static final int MAX_CHARACTER_REFERENCES = 3;
    private static final int PROFILE_COVER_MAX_EDGE = 1600;

    private AppStorage() {
    }

    public static File getPrivateRoot(Context context) {
        File current = new File(context.getFilesDir(), "user_data");
        if (!current.exists()) {
            current.mkdirs();
        }
        ensurePrivateStructure(current);
        ensurePrivateAccountStructure(context, current);
        return current;
    }

    public static String getStorageTreeUri(Context context) {
        return preferences(context).getString(KEY_TREE_URI, "");
    }

    public static boolean hasSelectedStorage(Context context) {
        return !getStorageTreeUri(context).isEmpty();
    }

    public static JSONObject readApplicationConfig(Context context) {
        try {
            if (!hasSelectedStorage(context)) {
                return readJson(new File(privateAccountDirectory(context), APP_CONFIG_FILE));
            }
            return readJson(context, findText(externalAccountDirectory(
                    context,
                    selectedRoot(context)
            ), APP_CONFIG_FILE));
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    public static void writeApplicationConfig(Context context, JSONObject config)
            throws IOException {
        if (!hasSelectedStorage(context)) {
            File account = privateAccountDirectory(context);
            ensureDirectory(account);
            writeText(new File(account, APP_CONFIG_FILE), config.toString());
            return;
        }
        writeText(
                context,
                externalAccountDirectory(context, selectedRoot(context)),
                APP_CONFIG_FILE,
                config.toString()
        );
    }

    public static JSONArray readStickerIndex(Context context) {
        try {
            if (!hasSelectedStorage(context)) {
                return readJsonArray(new File(privateStickersDirectory(context), STICKERS_INDEX_FILE));
            }
            return readJsonArray(context, findText(externalStickersDirectory(
                    context,
                    selectedRoot(context)
            ), STICKERS_INDEX_FILE));
        } catch (Exception exception) {
            return new JSONArray();
        }
    }

    public static void writeStickerIndex(Context context, JSONArray stickers)
            throws IOException {
        if (!hasSelectedStorage(context)) {
            File directory = privateStickersDirectory(context);
            ensureDirectory(directory);
            writeText(new File(directory, STICKERS_INDEX_FILE), stickers.toString());
            return;
        }
        writeText(
                context,
                externalStickersDirectory(context, selectedRoot(context)),
                STICKERS_INDEX_FILE,
                stickers.toString()
        );
    }

    public static Uri saveStickerImage(Context context, String stickerId, Uri imageUri)
            throws IOException {
        if (!stickerId.matches("[A-Za-z0-9_-]{1,96}")) {
            throw new IOException("Invalid sticker ID");
        }
        String fileName = stickerId + ".png";
        if (!hasSelectedStorage(context)) {
            File directory = privateStickersDirectory(context);
            ensureDirectory(directory);
            File destination = new File(directory, fileName);
            try (InputStream input = context.getContentResolver().openInputStream(imageUri);
                 OutputStream output = new FileOutputStream(destination, false)) {
                copy(input, output);
            }
            return Uri.fromFile(destination);
        }

        DocumentFile directory = externalStickersDirectory(context, selectedRoot(context));
        DocumentFile existing = directory.findFile(fileName);
        if (existing != null && !existing.delete()) {
            throw new IOException("Unable to replace sticker image");
        }
        DocumentFile destination = directory.createFile("image/png", fileName);
        if (destination == null) {
            throw new IOException("Unable to create sticker image");
        }
        try (InputStream input = context.getContentResolver().openInputStream(imageUri);
             OutputStream output = context.getContentResolver().openOutputStream(destination.getUri(), "w")) {
            copy(input, output);
        }
        return destination.getUri();
    }

    public static void deleteStickerImage(Context context, String stickerId)
            throws IOException {
        String fileName = stickerId + ".png";
        if (!hasSelectedStorage(context)) {
            new File(privateStickersDirectory(context), fileName).delete();
            return;
        }
        DocumentFile file = externalStickersDirectory(context, selectedRoot(context))
                .findFile(fileName);
        if (file != null) {
            file.delete();
        }
    }

    public static JSONArray readCharacterIndex(Context context) {
        try {
            JSONArray index;
            if (!hasSelectedStorage(context)) {
                index = readJsonArray(new File(privateCharactersDirectory(context), CHARACTERS_INDEX_FILE));
            } else {
                DocumentFile directory = externalCharactersDirectory(context, selectedRoot(context));
                index = readJsonArray(
                        context,
                        findText(directory, CHARACTERS_INDEX_FILE)
                );
            }
            if (index.length() == 0) {
                return rebuildCharacterIndex(context);
            }
            return index;
        } catch (Exception exception) {
            return new JSONArray();
        }
    }

    public static void writeCharacterIndex(Context context, JSONArray characters)
            throws IOException {
        if (!hasSelectedStorage(context)) {
            File directory = privateCharactersDirectory(context);
            ensureDirectory(directory);
            writeText(new File(directory, CHARACTERS_INDEX_FILE), characters.toString());
            return;
        }
        writeText(
                context,
                externalCharactersDirectory(context, selectedRoot(context)),
                CHARACTERS_INDEX_FILE,
                characters.toString()
        );
    }

    public static JSONArray rebuildCharacterIndex(Context context) throws IOException {
        JSONArray characters = new JSONArray();
        if (!hasSelectedStorage(context)) {
            File[] directories = privateCharactersDirectory(context).listFiles();
            if (directories != null) {
                for (File directory : directories) {
                    if (!directory.isDirectory()) {
                        continue;
                    }
                    JSONObject character = readJson(new File(directory, "card.json"));
                    if (character.optString("id").isEmpty()) {
                        continue;
                    }
                    File avatar = new File(directory, AVATAR_FILE);
                    try {
                        character.put("avatar", avatar.exists()
                                ? Uri.fromFile(avatar).toString()
                                : "");
                    } catch (Exception exception) {
                        throw new IOException("Unable to rebuild character avatar", exception);
                    }
                    characters.put(character);
                }
            }
        } else {
            for (DocumentFile directory : externalCharactersDirectory(context, selectedRoot(context)).listFiles()) {
                if (!directory.isDirectory()) {
                    continue;
                }
                JSONObject character = readJson(context, findText(directory, "card.json"));
                if (character.optString("id").isEmpty()) {
                    continue;
                }
                DocumentFile avatar = directory.findFile(AVATAR_FILE);
                try {
                    character.put("avatar", avatar == null ? "" : avatar.getUri().toString());
                } catch (Exception exception) {
                    throw new IOException("Unable to rebuild character avatar", exception);
                }
                characters.put(character);
            }
        }
        writeCharacterIndex(context, characters);
        return characters;
    }

    public static Uri getStoredProfileAvatarUri(Context context) {
        try {
            if (!hasSelectedStorage(context)) {
                File avatar = new File(privateProfileDirectory(context), AVATAR_FILE);
                return avatar.exists() ? Uri.fromFile(avatar) : null;
            }
            DocumentFile file = externalProfileDirectory(context, selectedRoot(context))
                    .findFile(AVATAR_FILE);
            return file == null ? null : file.getUri();
        } catch (Exception exception) {
            return null;
        }
    }

    public static Uri getStoredCharacterAvatarUri(Context context, String characterId) {
        if (characterId == null || !characterId.matches("[A-Za-z0-9._-]{1,96}")) {
            return null;
        }
        try {
            if (!hasSelectedStorage(context)) {
                File avatar = new File(
                        new File(privateCharactersDirectory(context), characterId),
                        AVATAR_FILE
                );
                return avatar.exists() ? Uri.fromFile(avatar) : null;
            }
            DocumentFile directory = externalCharactersDirectory(context, selectedRoot(context))
                    .findFile(characterId);
            if (directory == null || !directory.isDirectory()) {
                return null;
            }
            DocumentFile avatar = directory.findFile(AVATAR_FILE);
            return avatar == null ? null : avatar.getUri();
        } catch (Exception exception) {
            return null;
        }
    }

    public static Uri saveAvatar(Context context, Uri sourceUri) throws IOException {
        if (!hasSelectedStorage(context)) {
            File directory = privateProfileDirectory(context);
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Unable to create profile directory");
            }
            File destination = new File(directory, AVATAR_FILE);
            try (InputStream input = context.getContentResolver().openInputStream(sourceUri);
                 OutputStream output = new FileOutputStream(destination, false)) {
                copy(input, output);
            }
            return Uri.fromFile(destination);
        }
        DocumentFile directory = externalProfileDirectory(context, selectedRoot(context));
        DocumentFile existing = directory.findFile(AVATAR_FILE);
        if (existing != null && !existing.delete()) {
            throw new IOException("Unable to replace avatar");
        }
        DocumentFile destination = directory.createFile("image/jpeg", AVATAR_FILE);
        if (destination == null) {
            throw new IOException("Unable to create avatar");
        }
        try (InputStream input = context.getContentResolver().openInputStream(sourceUri);
             OutputStream output = context.getContentResolver().openOutputStream(destination.getUri(), "w")) {
            copy(input, output);
        }
        return destination.getUri();
    }

    public static Uri createCharacter(
            Context context,
            String characterId,
            JSONObject card,
            Uri avatarUri
    ) throws IOException {
        JSONObject settings = new JSONObject();
        try {
            settings.put("muted", false);
            settings.put("chat_background", "");
            settings.put("temperature", 1.1);
            settings.put("segmented_reply_enabled", true);
            settings.put("segment_delimiters", ReplyText.DEFAULT_DELIMITERS);
            settings.put("remove_segment_punctuation", true);
            settings.put("segment_punctuation_whitelist", ReplyText.DEFAULT_WHITELIST);
            settings.put(ChatStore.KEY_SEGMENT_DEFAULTS_MIGRATED, true);
            settings.put(ChatStore.KEY_SEGMENT_COMMA_REMOVED, true);
        } catch (Exception exception) {
            throw new IOException("Unable to create character settings", exception);
        }
        if (!hasSelectedStorage(context)) {
            File directory = new File(privateCharactersDirectory(context), characterId);
            ensureDirectory(directory);
            File conversations = new File(directory, CONVERSATIONS_DIRECTORY);
            ensureDirectory(conversations);
            writeText(new File(directory, "card.json"), card.toString());
            writeText(new File(directory, "settings.json"), settings.toString());
            writeText(new File(conversations, MESSAGES_FILE), "[]");
            if (avatarUri == null) {
                return null;
            }
            File destination = new File(directory, AVATAR_FILE);
            try (InputStream input = context.getContentResolver().openInputStream(avatarUri);
                 OutputStream output = new FileOutputStream(destination, false)) {
                copy(input, output);
            }
            return Uri.fromFile(destination);
        }

        DocumentFile directory = findOrCreateDirectory(
                externalCharactersDirectory(context, selectedRoot(context)),
                characterId
        );
        DocumentFile conversations = findOrCreateDirectory(directory, CONVERSATIONS_DIRECTORY);
        writeText(context, directory, "card.json", card.toString());
        writeText(context, directory, "settings.json", settings.toString());
        writeText(context, conversations, MESSAGES_FILE, "[]");
        if (avatarUri == null) {
            return null;
        }
        DocumentFile existingAvatar = directory.findFile(AVATAR_FILE);
        if (existingAvatar != null && !existingAvatar.delete()) {
            throw new IOException("Unable to replace character avatar");
        }
        DocumentFile destination = directory.createFile("image/jpeg", AVATAR_FILE);
        if (destination == null) {
            throw new IOException("Unable to create character avatar");
        }
        try (InputStream input = context.getContentResolver().openInputStream(avatarUri);
             OutputStream output = context.getContentResolver().openOutputStream(destination.getUri(), "w")) {
            copy(input, output);
        }
        return destination.getUri();
    }

    public static Uri updateCharacter(
            Context context,
            String characterId,
            JSONObject card,
            Uri avatarUri
    ) throws IOException {
        if (!hasSelectedStorage(context)) {
            File root = privateCharactersDirectory(context).getCanonicalFile();
            File directory = new File(root, characterId).getCanonicalFile();
            if (!root.equals(directory.getParentFile())) {
                throw new IOException("Invalid character directory");
            }
            ensureDirectory(directory);
            writeText(new File(directory, "card.json"), card.toString());
            if (avatarUri == null) {
                return null;
            }
            File destination = new File(directory, AVATAR_FILE);
            try (InputStream input = context.getContentResolver().openInputStream(avatarUri);
                 OutputStream output = new FileOutputStream(destination, false)) {
                copy(input, output);
            }
            return Uri.fromFile(destination);
        }

        DocumentFile directory = findOrCreateDirectory(
                externalCharactersDirectory(context, selectedRoot(context)),
                characterId
        );
        writeText(context, directory, "card.json", card.toString());
        if (avatarUri == null) {
            return null;
        }
        DocumentFile existingAvatar = directory.findFile(AVATAR_FILE);
        if (existingAvatar != null && !existingAvatar.delete()) {
            throw new IOException("Unable to replace character avatar");
        }
        DocumentFile destination = directory.createFile("image/jpeg", AVATAR_FILE);
        if (destination == null) {
            throw new IOException("Unable to create character avatar");
        }
        try (InputStream input = context.getContentResolver().openInputStream(avatarUri);
             OutputStream output = context.getContentResolver().openOutputStream(destination.getUri(), "w")) {
            copy(input, output);
        }
        return destination.getUri();
    }

    public static void deleteCharacter(Context context, String characterId)
            throws IOException {
        if (!hasSelectedStorage(context)) {
            File root = privateCharactersDirectory(context).getCanonicalFile();
            File directory = new File(root, characterId).getCanonicalFile();
            if (!root.equals(directory.getParentFile())) {
                throw new IOException("Invalid character directory");
            }
            if (directory.exists()) {
                deleteContents(directory);
                if (!directory.delete()) {
                    throw new IOException("Unable to remove character");
                }
            }
            return;
        }
        DocumentFile directory = externalCharactersDirectory(context, selectedRoot(context))
                .findFile(characterId);
        if (directory != null && !deleteDocumentTree(directory)) {
            throw new IOException("Unable to remove character");
        }
    }

    public static synchronized String readCharacterMessages(Context context, String characterId)
            throws IOException {
        if (!hasSelectedStorage(context)) {
            File file = new File(new File(new File(privateCharactersDirectory(context), characterId),
                    CONVERSATIONS_DIRECTORY), MESSAGES_FILE);
            return file.exists() ? readText(new FileInputStream(file)) : "[]";
        }
        DocumentFile directory = externalCharactersDirectory(context, selectedRoot(context))
                .findFile(characterId);
        if (directory == null) {
            return "[]";
        }
        DocumentFile conversations = directory.findFile(CONVERSATIONS_DIRECTORY);
        if (conversations == null) {
            return "[]";
        }
        DocumentFile messages = findText(conversations, MESSAGES_FILE);
        if (messages == null) {
            return "[]";
        }
        try (InputStream input = context.getContentResolver().openInputStream(messages.getUri())) {
            return readText(input);
        }
    }

    static String voiceCallAccount(Context context) {
        return activeAccountDirectoryName(context);
    }

    private static File voiceCallDirectory(Context context, String characterId, String account) {
        return new File(new File(new File(new File(
                getPrivateRoot(context), "accounts"), account), CHARACTERS_DIRECTORY), characterId);
    }

    private static DocumentFile voiceCallDirectory(
            Context context,
            String characterId,
            String account,
            DocumentFile root
    ) throws IOException {
        DocumentFile accounts = findOrCreateDirectory(root, "accounts");
        DocumentFile namespace = findOrCreateDirectory(accounts, account);
        DocumentFile characters = findOrCreateDirectory(namespace, CHARACTERS_DIRECTORY);
        return findOrCreateDirectory(characters, characterId);
    }

    static synchronized String readVoiceCalls(Context context, String characterId, String account)
            throws IOException {
        if (characterId == null || !characterId.matches("[A-Za-z0-9_-]{1,96}")
                || !account.matches("[A-Za-z0-9_-]{1,96}")) {
            throw new IOException("Invalid call scope");
        }
        if (!hasSelectedStorage(context)) {
            File file = new File(voiceCallDirectory(context, characterId, account),
                    "voice_calls.json");
            AtomicFile atomic = new AtomicFile(file);
            try (InputStream input = atomic.openRead()) {
                return readText(input);
            } catch (FileNotFoundException exception) {
                if (file.exists() || new File(file.getPath() + ".bak").exists()) {
                    throw exception;
                }
                return "[]";
            }
        }
        DocumentFile directory = voiceCallDirectory(
                context, characterId, account, selectedRoot(context));
        DocumentFile file = directory == null ? null : directory.findFile("voice_calls.json");
        // Self-heal an interrupted SAF replacement (same recovery as text writes).
        if (file == null && directory != null) {
            DocumentFile backup = directory.findFile(".voice_calls.json.bak");
            if (backup != null) {
                if (!backup.renameTo("voice_calls.json")) {
                    throw new IOException("无法恢复通话记录备份");
                }
                file = directory.findFile("voice_calls.json");
            }
        }
        if (file == null) {
            return "[]";
        }
        try (InputStream input = context.getContentResolver().openInputStream(file.getUri())) {
            return readText(input);
        }
    }

    static synchronized void writeVoiceCalls(
            Context context,
            String characterId,
            String json,
            String account
    ) throws IOException {
        if (characterId == null || !characterId.matches("[A-Za-z0-9_-]{1,96}")
                || !account.matches("[A-Za-z0-9_-]{1,96}")) {
            throw new IOException("Invalid call scope");
        }
        if (!hasSelectedStorage(context)) {
            File directory = voiceCallDirectory(context, characterId, account);
            ensureDirectory(directory);
            AtomicFile atomic = new AtomicFile(
                    new File(directory, "voice_calls.json"));
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                output.write(json.getBytes(StandardCharsets.UTF_8));
                atomic.finishWrite(output);
            } catch (IOException exception) {
                if (output != null) {
                    atomic.failWrite(output);
                }
                throw exception;
            }
            return;
        }
        writeText(context, voiceCallDirectory(context, characterId, account, selectedRoot(context)),
                "voice_calls.json", json);
    }

    public static synchronized JSONObject readCharacterSettings(Context context, String characterId) {
        try {
            if (!hasSelectedStorage(context)) {
                return readJson(new File(new File(privateCharactersDirectory(context), characterId),
                        "settings.json"));
            }
            DocumentFile directory = externalCharactersDirectory(context, selectedRoot(context))
                    .findFile(characterId);
            return directory == null ? new JSONObject() : readJson(context, findText(directory, "settings.json"));
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    public static synchronized void writeCharacterSettings(
            Context context,
            String characterId,
            JSONObject settings
    ) throws IOException {
        DataSync.onCharacterChanged(context, characterId);
        if (!hasSelectedStorage(context)) {
            File directory = new File(privateCharactersDirectory(context), characterId);
            ensureDirectory(directory);
            writeText(new File(directory, "settings.json"), settings.toString());
            return;
        }
        writeText(
                context,
                findOrCreateDirectory(externalCharactersDirectory(context, selectedRoot(context)), characterId),
                "settings.json",
                settings.toString()
        );
    }

    public static synchronized void writeCharacterMessages(
            Context context,
            String characterId,
            String messages
    ) throws IOException {
        DataSync.onMessagesChanged(context, characterId);
        if (!hasSelectedStorage(context)) {
            File directory = new File(new File(privateCharactersDirectory(context), characterId),
                    CONVERSATIONS_DIRECTORY);
            ensureDirectory(directory);
            writeText(new File(directory, MESSAGES_FILE), messages);
            return;
        }
        DocumentFile conversations = findOrCreateDirectory(
                findOrCreateDirectory(externalCharactersDirectory(context, selectedRoot(context)), characterId),
                CONVERSATIONS_DIRECTORY
        );
        writeText(context, conversations, MESSAGES_FILE, messages);
    }

    public static Uri saveConversationImage(
            Context context,
            String characterId,
            String mediaId,
            Uri sourceUri
    ) throws IOException {
        if (!characterId.matches("[A-Za-z0-9._-]{1,96}")
                || !mediaId.matches("[A-Za-z0-9_-]{1,96}")) {
            throw new IOException("Invalid conversation media path");
        }
        String fileName = mediaId + ".jpg";
        if (!hasSelectedStorage(context)) {
            File directory = new File(new File(new File(privateCharactersDirectory(context), characterId),
                    CONVERSATIONS_DIRECTORY), CONVERSATION_MEDIA_DIRECTORY);
            ensureDirectory(directory);
            File destination = new File(directory, fileName);
            try (OutputStream output = new FileOutputStream(destination, false)) {
                writeOptimizedConversationImage(context, sourceUri, output);
            } catch (IOException exception) {
                if (!destination.delete()) {
                    destination.deleteOnExit();
                }
                throw exception;
            }
            if (destination.length() <= 0) {
                destination.delete();
                throw new IOException("图片保存后是空文件");
            }
            return Uri.fromFile(destination);
        }

        DocumentFile directory = findOrCreateDirectory(
                findOrCreateDirectory(
                        findOrCreateDirectory(
                                externalCharactersDirectory(context, selectedRoot(context)),
                                characterId
                        ),
                        CONVERSATIONS_DIRECTORY
                ),
                CONVERSATION_MEDIA_DIRECTORY
        );
        DocumentFile existing = directory.findFile(fileName);
        if (existing != null && !existing.delete()) {
            throw new IOException("Unable to replace conversation image");
        }
        DocumentFile destination = directory.createFile("image/jpeg", fileName);
        if (destination == null) {
            throw new IOException("Unable to create conversation image");
        }
        try (OutputStream output = context.getContentResolver().openOutputStream(destination.getUri(), "w")) {
            writeOptimizedConversationImage(context, sourceUri, output);
        } catch (IOException exception) {
            destination.delete();
            throw exception;
        }
        if (destination.length() <= 0) {
            destination.delete();
            throw new IOException("图片保存后是空文件");
        }
        return destination.getUri();
    }

    public static Uri saveGeneratedImage(
            Context context,
            String characterId,
            String mediaId,
            File source
    ) throws IOException {
        if (!characterId.matches("[A-Za-z0-9._-]{1,96}")
                || !mediaId.matches("[A-Za-z0-9_-]{1,96}")) {
            throw new IOException("Invalid conversation media path");
        }
        if (source == null || !source.isFile() || source.length() <= 0) {
            throw new IOException("Generated image is missing");
        }
        String mimeType = imageMimeType(source);
        String fileName = mediaId + "." + imageExtension(mimeType);
        if (!hasSelectedStorage(context)) {
            File directory = new File(new File(new File(privateCharactersDirectory(context), characterId),
                    CONVERSATIONS_DIRECTORY), CONVERSATION_MEDIA_DIRECTORY);
            ensureDirectory(directory);
            File destination = new File(directory, fileName);
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = new FileOutputStream(destination, false)) {
                copy(input, output);
            }
            return Uri.fromFile(destination);
        }
        DocumentFile directory = findOrCreateDirectory(
                findOrCreateDirectory(
                        findOrCreateDirectory(
                                externalCharactersDirectory(context, selectedRoot(context)),
                                characterId
                        ),
                        CONVERSATIONS_DIRECTORY
                ),
                CONVERSATION_MEDIA_DIRECTORY
        );
        DocumentFile existing = directory.findFile(fileName);
        if (existing != null && !existing.delete()) {
            throw new IOException("Unable to replace generated image");
        }
        DocumentFile destination = directory.createFile(mimeType, fileName);
        if (destination == null) {
            throw new IOException("Unable to create generated image");
        }
        try (InputStream input = new FileInputStream(source);
             OutputStream output = context.getContentResolver()
                     .openOutputStream(destination.getUri(), "w")) {
            if (output == null) {
                throw new IOException("Unable to open generated image");
            }
            copy(input, output);
        }
        return destination.getUri();
    }

    static String imageMimeType(File file) {
        try (InputStream input = new FileInputStream(file)) {
            return imageMimeType(input);
        } catch (IOException exception) {
            return "image/jpeg";
        }
    }

    static String imageMimeType(InputStream input) throws IOException {
        byte[] header = new byte[12];
        int length = 0;
        while (length < header.length) {
            int read = input.read(header, length, header.length - length);
            if (read < 0) {
                break;
            }
            length += read;
        }
        if (length >= 8
                && (header[0] & 0xFF) == 0x89
                && header[1] == 'P' && header[2] == 'N' && header[3] == 'G') {
            return "image/png";
        }
        if (length >= 12
                && header[0] == 'R' && header[1] == 'I'
                && header[2] == 'F' && header[3] == 'F'
                && header[8] == 'W' && header[9] == 'E'
                && header[10] == 'B' && header[11] == 'P') {
            return "image/webp";
        }
        if (length >= 6
                && header[0] == 'G' && header[1] == 'I'
                && header[2] == 'F' && header[3] == '8') {
            return "image/gif";
        }
        return "image/jpeg";
    }

    static String imageExtension(String mimeType) {
        switch (mimeType) {
            case "image/png":
                return "png";
            case "image/webp":
                return "webp";
            case "image/gif":
                return "gif";
            default:
                return "jpg";
        }
    }

    public static synchronized JSONObject readMediaIndex(Context context, String characterId) {
        try {
            requireMediaScope(characterId, "x");
            if (!hasSelectedStorage(context)) {
                File file = new File(new File(new File(privateCharactersDirectory(context), characterId),
                        CONVERSATIONS_DIRECTORY), MEDIA_INDEX_FILE);
                return file.exists() ? readJson(file) : new JSONObject();
            }
            DocumentFile directory = externalCharactersDirectory(context, selectedRoot(context))
                    .findFile(characterId);
            DocumentFile conversations = directory == null ? null
                    : directory.findFile(CONVERSATIONS_DIRECTORY);
            return conversations == null ? new JSONObject()
                    : readJson(context, findText(conversations, MEDIA_INDEX_FILE));
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    public static synchronized void writeMediaIndex(
            Context context,
            String characterId,
            JSONObject index
    ) throws IOException {
        requireMediaScope(characterId, "x");
        if (!hasSelectedStorage(context)) {
            File directory = new File(new File(privateCharactersDirectory(context), characterId),
                    CONVERSATIONS_DIRECTORY);
            ensureDirectory(directory);
            writeText(new File(directory, MEDIA_INDEX_FILE), index.toString());
            return;
        }
        DocumentFile conversations = findOrCreateDirectory(
                findOrCreateDirectory(externalCharactersDirectory(context, selectedRoot(context)), characterId),
                CONVERSATIONS_DIRECTORY);
        writeText(context, conversations, MEDIA_INDEX_FILE, index.toString());
    }

    private static void requireMediaScope(String characterId, String mediaId)
            throws IOException {
        if (characterId == null || !characterId.matches("[A-Za-z0-9._-]{1,96}")
                || characterId.startsWith(".")
                || mediaId == null || !mediaId.matches("[A-Za-z0-9_-]{1,96}")) {
            throw new IOException("Invalid conversation media path");
        }
    }

    /** Stores a conversation file of known type and enforced byte ceiling. */
    public static Uri saveConversationFile(
            Context context,
            String characterId,
            String mediaId,
            Uri sourceUri,
            String mimeType,
            String extension,
            long maximumBytes
    ) throws IOException {
        requireMediaScope(characterId, mediaId);
        String safeExtension = extension == null ? "" : extension.toLowerCase(Locale.ROOT);
        if (!safeExtension.matches("[a-z0-9]{1,5}")) {
            safeExtension = "bin";
        }
        String safeMime = mimeType == null || !mimeType.matches("[a-z]+/[A-Za-z0-9.+-]+")
                ? "application/octet-stream" : mimeType;
        String fileName = mediaId + "." + safeExtension;
        if (!hasSelectedStorage(context)) {
            File directory = new File(new File(new File(privateCharactersDirectory(context),
                    characterId), CONVERSATIONS_DIRECTORY), CONVERSATION_MEDIA_DIRECTORY);
            ensureDirectory(directory);
            File destination = new File(directory, fileName);
            try (InputStream input = openMediaInput(context, sourceUri);
                 OutputStream output = new FileOutputStream(destination, false)) {
                copyLimited(input, output, maximumBytes);
            } catch (IOException exception) {
                if (destination.exists() && !destination.delete()) {
                    destination.deleteOnExit();
                }
                throw exception;
            }
            return Uri.fromFile(destination);
        }
        DocumentFile directory = findOrCreateDirectory(
                findOrCreateDirectory(findOrCreateDirectory(
                        externalCharactersDirectory(context, selectedRoot(context)),
                        characterId), CONVERSATIONS_DIRECTORY), CONVERSATION_MEDIA_DIRECTORY);
        DocumentFile existing = directory.findFile(fileName);
        if (existing != null && !existing.delete()) {
            throw new IOException("Unable to replace conversation file");
        }
        DocumentFile destination = directory.createFile(safeMime, fileName);
        if (destination == null) {
            throw new IOException("Unable to create conversation file");
        }
        try (InputStream input = openMediaInput(context, sourceUri);
             OutputStream output = context.getContentResolver().openOutputStream(
                     destination.getUri(), "w")) {
            copyLimited(input, output, maximumBytes);
        } catch (IOException exception) {
            destination.delete();
            throw exception;
        }
        return destination.getUri();
    }

    /**
     * Opens file URIs directly and any other URI through the content resolver.
     */
    public static InputStream openMediaInput(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("Media is missing");
        }
        if ("file".equals(uri.getScheme())) {
            if (uri.getPath() == null) {
                throw new IOException("Media is missing");
            }
            return new FileInputStream(uri.getPath());
        }
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("Unable to open media");
        }
        return input;
    }

    public static synchronized boolean deleteConversationMedia(
            Context context,
            String characterId,
            Uri mediaUri
    ) {
        if (mediaUri == null || characterId == null
                || !characterId.matches("[A-Za-z0-9._-]{1,96}")) {
            return false;
        }
        try {
            if ("file".equals(mediaUri.getScheme())) {
                if (mediaUri.getPath() == null) {
                    return false;
                }
                File file = new File(mediaUri.getPath());
                File mediaDirectory = new File(new File(new File(privateCharactersDirectory(context),
                        characterId), CONVERSATIONS_DIRECTORY), CONVERSATION_MEDIA_DIRECTORY)
                        .getCanonicalFile();
                if (!mediaDirectory.equals(file.getCanonicalFile().getParentFile())) {
                    return false;
                }
                return !file.exists() || file.delete();
            }
            String documentId = DocumentsContract.getDocumentId(mediaUri);
            if (documentId == null || !documentId.contains(characterId
                    + "/" + CONVERSATIONS_DIRECTORY + "/" + CONVERSATION_MEDIA_DIRECTORY + "/")) {
                return false;
            }
            DocumentFile file = DocumentFile.fromSingleUri(context, mediaUri);
            return file == null || !file.exists() || file.delete();
        } catch (Exception exception) {
            return false;
        }
    }

    private static void copyLimited(InputStream input, OutputStream output, long maximumBytes)
            throws IOException {
        if (input == null || output == null) {
            throw new IOException("Unable to open stream");
        }
        byte[] buffer = new byte[16384];
        long copied = 0L;
        int read;
        while ((read = input.read(buffer)) != -1) {
            copied += read;
            if (maximumBytes > 0L && copied > maximumBytes) {
                throw new IOException("文件超过 " + (maximumBytes / (1024L * 1024L)) + " MB");
            }
            output.write(buffer, 0, read);
        }
    }

    public static Uri saveConversationVoice(
            Context context,
            String characterId,
            String mediaId,
            File recordedFile
    ) throws IOException {
        if (!characterId.matches("[A-Za-z0-9._-]{1,96}")
                || !mediaId.matches("[A-Za-z0-9_-]{1,96}")) {
            throw new IOException("Invalid conversation media path");
        }
        if (recordedFile == null || !recordedFile.isFile()) {
            throw new IOException("Voice recording is missing");
        }
        String fileName = mediaId + ".m4a";
        if (!hasSelectedStorage(context)) {
            File directory = new File(new File(new File(privateCharactersDirectory(context), characterId),
                    CONVERSATIONS_DIRECTORY), CONVERSATION_MEDIA_DIRECTORY);
            ensureDirectory(directory);
            File destination = new File(directory, fileName);
            try (InputStream input = new FileInputStream(recordedFile);
                 OutputStream output = new FileOutputStream(destination, false)) {
                copy(input, output);
            }
            return Uri.fromFile(destination);
        }
        DocumentFile directory = findOrCreateDirectory(
                findOrCreateDirectory(
                        findOrCreateDirectory(
                                externalCharactersDirectory(context, selectedRoot(context)), characterId),
                        CONVERSATIONS_DIRECTORY),
                CONVERSATION_MEDIA_DIRECTORY);
        DocumentFile existing = directory.findFile(fileName);
        if (existing != null && !existing.delete()) {
            throw new IOException("Unable to replace conversation voice");
        }
        DocumentFile destination = directory.createFile("audio/mp4", fileName);
        if (destination == null) {
            throw new IOException("Unable to create conversation voice");
        }
        try (InputStream input = new FileInputStream(recordedFile);
             OutputStream output = context.getContentResolver().openOutputStream(destination.getUri(), "w")) {
            if (output == null) {
                throw new IOException("Unable to open conversation voice");
            }
            copy(input, output);
        }
        return destination.getUri();
    }

    public static Uri getStoredCharacterProfileCoverUri(Context context, String characterId) {
        if (characterId == null || !characterId.matches("[A-Za-z0-9._-]{1,96}")) {
            return null;
        }
        try {
            if (!hasSelectedStorage(context)) {
                File cover = new File(new File(privateCharactersDirectory(context), characterId),
                        PROFILE_COVER_FILE);
                return cover.exists() && cover.length() > 0L ? Uri.fromFile(cover) : null;
            }
            DocumentFile directory = externalCharactersDirectory(context, selectedRoot(context))
                    .findFile(characterId);
            if (directory == null || !directory.isDirectory()) {
                return null;
            }
            DocumentFile cover = directory.findFile(PROFILE_COVER_FILE);
            return cover == null ? null : cover.getUri();
        } catch (Exception exception) {
            return null;
        }
    }

    public static synchronized Uri saveCharacterProfileCover(
            Context context,
            String characterId,
            Uri sourceUri
    ) throws IOException {
        if (characterId == null || !characterId.matches("[A-Za-z0-9._-]{1,96}")) {
            throw new IOException("Invalid character id");
        }
        if (!hasSelectedStorage(context)) {
            File root = privateCharactersDirectory(context).getCanonicalFile();
            File directory = new File(root, characterId).getCanonicalFile();
            if (!root.equals(directory.getParentFile())) {
                throw new IOException("Invalid character directory");
            }
            ensureDirectory(directory);
            File temporary = new File(directory, '.' + PROFILE_COVER_FILE + ".tmp");
            try (OutputStream output = new FileOutputStream(temporary, false)) {
                writeOptimizedImage(context, sourceUri, output, PROFILE_COVER_MAX_EDGE);
            } catch (IOException exception) {
                temporary.delete();
                throw exception;
            }
            File destination = new File(directory, PROFILE_COVER_FILE);
            if (destination.exists() && !destination.delete()) {
                temporary.delete();
                throw new IOException("Unable to replace profile cover");
            }
            if (!temporary.renameTo(destination)) {
                throw new IOException("Unable to store profile cover");
            }
            return Uri.fromFile(destination);
        }
        DocumentFile directory = findOrCreateDirectory(
                externalCharactersDirectory(context, selectedRoot(context)),
                characterId
        );
        DocumentFile existing = directory.findFile(PROFILE_COVER_FILE);
        if (existing != null && !existing.delete()) {
            throw new IOException("Unable to replace profile cover");
        }
        DocumentFile destination = directory.createFile("image/jpeg", PROFILE_COVER_FILE);
        if (destination == null) {
            throw new IOException("Unable to create profile cover");
        }
        try (OutputStream output = context.getContentResolver().openOutputStream(destination.getUri(), "w")) {
            writeOptimizedImage(context, sourceUri, output, PROFILE_COVER_MAX_EDGE);
        } catch (IOException exception) {
            destination.delete();
            throw exception;
        }
        return destination.getUri();
    }

    public static Uri getStoredCharacterChatBackgroundUri(
            Context context,
            String characterId
    ) {
        if (characterId == null || !characterId.matches("[A-Za-z0-9._-]{1,96}")) {
            return null;
        }
        try {
            if (!hasSelectedStorage(context)) {
                File background = new File(
                        new File(privateCharactersDirectory(context), characterId),
                        CHAT_BACKGROUND_FILE
                );
                return background.exists() && background.length() > 0L
                        ? Uri.fromFile(background) : null;
            }
            DocumentFile directory = externalCharactersDirectory(context, selectedRoot(context))
                    .findFile(characterId);
            if (directory == null || !directory.isDirectory()) {
                return null;
            }
            DocumentFile background = directory.findFile(CHAT_BACKGROUND_FILE);
            return background == null ? null : background.getUri();
        } catch (Exception exception) {
            return null;
        }
    }

    public static synchronized void saveCharacterChatBackground(
            Context context,
            String characterId,
            Bitmap background
    ) throws IOException {
        if (characterId == null || !characterId.matches("[A-Za-z0-9._-]{1,96}")) {
            throw new IOException("Invalid character id");
        }
        if (!hasSelectedStorage(context)) {
            File directory = new File(privateCharactersDirectory(context), characterId);
            ensureDirectory(directory);
            File temporary = new File(directory, '.' + CHAT_BACKGROUND_FILE + ".tmp");
            try (OutputStream output = new FileOutputStream(temporary, false)) {
                background.compress(Bitmap.CompressFormat.JPEG, 88, output);
            }
            File destination = new File(directory, CHAT_BACKGROUND_FILE);
            if (destination.exists() && !destination.delete()) {
                throw new IOException("Unable to replace chat background");
            }
            if (!temporary.renameTo(destination)) {
                throw new IOException("Unable to store chat background");
            }
            return;
        }
        DocumentFile directory = findOrCreateDirectory(
                externalCharactersDirectory(context, selectedRoot(context)),
                characterId
        );
        DocumentFile existing = directory.findFile(CHAT_BACKGROUND_FILE);
        if (existing != null && !existing.delete()) {
            throw new IOException("Unable to replace chat background");
        }
        DocumentFile destination = directory.createFile("image/jpeg", CHAT_BACKGROUND_FILE);
        if (destination == null) {
            throw new IOException("Unable to create chat background");
        }
        try (OutputStream output = context.getContentResolver().openOutputStream(destination.getUri(), "w")) {
            background.compress(Bitmap.CompressFormat.JPEG, 88, output);
        }
    }

    private static String referenceFileName(int slot) {
        return "ref_" + (slot + 1) + ".jpg";
    }

    private static void requireReferenceSlot(String characterId, int slot) throws IOException {
        if (characterId == null || !characterId.matches("[A-Za-z0-9._-]{1,96}")) {
            throw new IOException("Invalid character id");
        }
        if (slot < 0 || slot >= MAX_CHARACTER_REFERENCES) {
            throw new IOException("Invalid reference slot");
        }
    }

    /** Returns one URI per reference slot, null where unset. */
    public static Uri[] getCharacterReferenceUris(Context context, String characterId) {
        Uri[] uris = new Uri[MAX_CHARACTER_REFERENCES];
        if (characterId == null || !characterId.matches("[A-Za-z0-9._-]{1,96}")) {
            return uris;
        }
        try {
            if (!hasSelectedStorage(context)) {
                File directory = new File(
                        new File(privateCharactersDirectory(context), characterId),
                        REFERENCES_DIRECTORY
                );
                for (int slot = 0; slot < MAX_CHARACTER_REFERENCES; slot++) {
                    File file = new File(directory, referenceFileName(slot));
                    if (file.isFile() && file.length() > 0L) {
                        uris[slot] = Uri.fromFile(file);
                    }
                }
            } else {
                DocumentFile directory = externalCharactersDirectory(context, selectedRoot(context))
                        .findFile(characterId);
                DocumentFile folder = directory == null ? null
                        : directory.findFile(REFERENCES_DIRECTORY);
                if (folder != null && folder.isDirectory()) {
                    for (DocumentFile file : folder.listFiles()) {
                        for (int slot = 0; slot < MAX_CHARACTER_REFERENCES; slot++) {
                            if (referenceFileName(slot).equals(file.getName())
                                    && file.length() > 0L) {
                                uris[slot] = file.getUri();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Unreadable references are reported as unset.
        }
        return uris;
    }

    public static int countCharacterReferences(Context context, String characterId) {
        int count = 0;
        for (Uri uri : getCharacterReferenceUris(context, characterId)) {
            if (uri != null) {
                count++;
            }
        }
        return count;
    }

    public static synchronized Uri saveCharacterReference(
            Context context,
            String characterId,
            int slot,
            Uri sourceUri
    ) throws IOException {
        requireReferenceSlot(characterId, slot);
        String fileName = referenceFileName(slot);
        if (!hasSelectedStorage(context)) {
            File root = privateCharactersDirectory(context).getCanonicalFile();
            File directory = new File(root, characterId).getCanonicalFile();
            if (!root.equals(directory.getParentFile())) {
                throw new IOException("Invalid character directory");
            }
            File folder = new File(directory, REFERENCES_DIRECTORY);
            ensureDirectory(folder);
            File temporary = new File(folder, '.' + fileName + ".tmp");
            try (OutputStream output = new FileOutputStream(temporary, false)) {
                writeOptimizedImage(context, sourceUri, output, REFERENCE_MAX_EDGE);
            } catch (IOException exception) {
                temporary.delete();
                throw exception;
            }
            File destination = new File(folder, fileName);
            if (destination.exists() && !destination.delete()) {
                temporary.delete();
                throw new IOException("Unable to replace reference image");
            }
            if (!temporary.renameTo(destination)) {
                throw new IOException("Unable to store reference image");
            }
            return Uri.fromFile(destination);
        }
        DocumentFile directory = findOrCreateDirectory(
                externalCharactersDirectory(context, selectedRoot(context)),
                characterId
        );
        DocumentFile folder = findOrCreateDirectory(directory, REFERENCES_DIRECTORY);
        DocumentFile existing = folder.findFile(fileName);
        if (existing != null && !existing.delete()) {
            throw new IOException("Unable to replace reference image");
        }
        DocumentFile destination = folder.createFile("image/jpeg", fileName);
        if (destination == null) {
            throw new IOException("Unable to create reference image");
        }
        try (OutputStream output = context.getContentResolver().openOutputStream(destination.getUri(), "w")) {
            writeOptimizedImage(context, sourceUri, output, REFERENCE_MAX_EDGE);
        } catch (IOException exception) {
            destination.delete();
            throw exception;
        }
        return destination.getUri();
    }

    public static synchronized void deleteCharacterReference(
            Context context,
            String characterId,
            int slot
    ) throws IOException {
        requireReferenceSlot(characterId, slot);
        String fileName = referenceFileName(slot);
        if (!hasSelectedStorage(context)) {
            File file = new File(
                    new File(new File(privateCharactersDirectory(context), characterId), REFERENCES_DIRECTORY),
                    fileName
            );
            if (file.exists() && !file.delete()) {
                throw new IOException("Unable to remove reference image");
            }
            return;
        }
        DocumentFile directory = externalCharactersDirectory(context, selectedRoot(context))
                .findFile(characterId);
        DocumentFile folder = directory == null ? null : directory.findFile(REFERENCES_DIRECTORY);
        DocumentFile file = folder == null ? null : folder.findFile(fileName);
        if (file != null && !file.delete()) {
            throw new IOException("Unable to remove reference image");
        }
    }

    private static boolean validUserPortraitOwner(String identity) {
        return identity == null || identity.matches("[A-Za-z0-9._-]{1,96}");
    }

    /** A null identity is the account profile; otherwise the portrait belongs to that character. */
    public static Uri getUserPortraitUri(Context context, String identity) {
        if (!validUserPortraitOwner(identity)) {
            return null;
        }
        try {
            if (!hasSelectedStorage(context)) {
                File portrait = identity == null
                        ? new File(privateProfileDirectory(context), USER_PORTRAIT_FILE)
                        : new File(new File(new File(privateCharactersDirectory(context), identity),
                                REFERENCES_DIRECTORY), CHARACTER_USER_PORTRAIT_FILE);
                return portrait.isFile() && portrait.length() > 0L ? Uri.fromFile(portrait) : null;
            }
            DocumentFile directory = userPortraitDirectory(context, identity, false);
            DocumentFile portrait = directory == null ? null
                    : directory.findFile(identity == null ? USER_PORTRAIT_FILE
                            : CHARACTER_USER_PORTRAIT_FILE);
            return portrait == null || portrait.length() <= 0L ? null : portrait.getUri();
        } catch (Exception exception) {
            return null;
        }
    }

    public static synchronized Uri saveUserPortrait(Context context, String identity, Uri sourceUri)
            throws IOException {
        if (!validUserPortraitOwner(identity)) {
            throw new IOException("Invalid character id");
        }
        String name = identity == null ? USER_PORTRAIT_FILE : CHARACTER_USER_PORTRAIT_FILE;
        if (!hasSelectedStorage(context)) {
            File directory;
            if (identity == null) {
                directory = privateProfileDirectory(context);
            } else {
                File root = privateCharactersDirectory(context).getCanonicalFile();
                File character = new File(root, identity).getCanonicalFile();
                if (!root.equals(character.getParentFile())) {
                    throw new IOException("Invalid character directory");
                }
                directory = new File(character, REFERENCES_DIRECTORY);
            }
            ensureDirectory(directory);
            File temporary = new File(directory, "." + name + ".tmp");
            try (OutputStream output = new FileOutputStream(temporary, false)) {
                writeOptimizedImage(context, sourceUri, output, REFERENCE_MAX_EDGE);
            } catch (IOException exception) {
                temporary.delete();
                throw exception;
            }
            File destination = new File(directory, name);
            if (destination.exists() && !destination.delete()) {
                temporary.delete();
                throw new IOException("Unable to replace user portrait");
            }
            if (!temporary.renameTo(destination)) {
                throw new IOException("Unable to store user portrait");
            }
            return Uri.fromFile(destination);
        }
        DocumentFile directory = userPortraitDirectory(context, identity, true);
        if (directory == null) {
            throw new IOException("Unable to create user portrait directory");
        }
        DocumentFile existing = directory.findFile(name);
        if (existing != null && !existing.delete()) {
            throw new IOException("Unable to replace user portrait");
        }
        DocumentFile destination = directory.createFile("image/jpeg", name);
        if (destination == null) {
            throw new IOException("Unable to create user portrait");
        }
        try (OutputStream output = context.getContentResolver().openOutputStream(destination.getUri(), "w")) {
            writeOptimizedImage(context, sourceUri, output, REFERENCE_MAX_EDGE);
        } catch (IOException exception) {
            destination.delete();
            throw exception;
        }
        return destination.getUri();
    }

    public static synchronized void deleteUserPortrait(Context context, String identity)
            throws IOException {
        if (!validUserPortraitOwner(identity)) {
            throw new IOException("Invalid character id");
        }
        String name = identity == null ? USER_PORTRAIT_FILE : CHARACTER_USER_PORTRAIT_FILE;
        if (!hasSelectedStorage(context)) {
            File file = identity == null
                    ? new File(privateProfileDirectory(context), USER_PORTRAIT_FILE)
                    : new File(new File(new File(privateCharactersDirectory(context), identity),
                            REFERENCES_DIRECTORY), name);
            if (file.exists() && !file.delete()) {
                throw new IOException("Unable to remove user portrait");
            }
            return;
        }
        DocumentFile directory = userPortraitDirectory(context, identity, false);
        DocumentFile file = directory == null ? null : directory.findFile(name);
        if (file != null && !file.delete()) {
            throw new IOException("Unable to remove user portrait");
        }
    }

    private static DocumentFile userPortraitDirectory(
            Context context,
            String identity,
            boolean create
    ) throws IOException {
        DocumentFile root = selectedRoot(context);
        if (identity == null) {
            return externalProfileDirectory(context, root);
        }
        DocumentFile characters = externalCharactersDirectory(context, root);
        DocumentFile character = create ? findOrCreateDirectory(characters, identity)
                : characters.findFile(identity);
        if (character == null || !character.isDirectory()) {
            return null;
        }
        if (create) {
            return findOrCreateDirectory(character, REFERENCES_DIRECTORY);
        }
        DocumentFile folder = character.findFile(REFERENCES_DIRECTORY);
        return folder == null || !folder.isDirectory() ? null : folder;
    }

    public static synchronized void deleteCharacterProfileCover(
            Context context,
            String characterId
    ) throws IOException {
        if (characterId == null || !characterId.matches("[A-Za-z0-9._-]{1,96}")) {
            throw new IOException("Invalid character id");
        }
        if (!hasSelectedStorage(context)) {
            File cover = new File(new File(privateCharactersDirectory(context), characterId),
                    PROFILE_COVER_FILE);
            if (cover.exists() && !cover.delete()) {
                throw new IOException("Unable to remove profile cover");
            }
            return;
        }
        DocumentFile directory = externalCharactersDirectory(context, selectedRoot(context))
                .findFile(characterId);
        if (directory == null) {
            return;
        }
        DocumentFile cover = directory.findFile(PROFILE_COVER_FILE);
        if (cover != null && !cover.delete()) {
            throw new IOException("Unable to remove profile cover");
        }
    }

    private static void writeOptimizedConversationImage(
            Context context,
            Uri sourceUri,
            OutputStream output
    ) throws IOException {
        try {
            writeOptimizedImage(context, sourceUri, output, 1280);
        } catch (OutOfMemoryError error) {
            throw new IOException("图片太大，手机内存不够处理");
        } catch (SecurityException deniedError) {
            throw new IOException("没有读取这张图片的权限（请重新选择）");
        }
    }

    /** Downsamples, upright-rotates, and JPEG-encodes a picked image. */
    private static void writeOptimizedImage(
            Context context,
            Uri sourceUri,
            OutputStream output,
            int maxEdge
    ) throws IOException {
        if (output == null) {
            throw new IOException("Unable to open image destination");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(sourceUri)) {
            if (input != null) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Invalid image");
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = BitmapSampling.forMaxEdge(
                bounds.outWidth,
                bounds.outHeight,
                maxEdge
        );
        Bitmap decoded;
        try (InputStream input = context.getContentResolver().openInputStream(sourceUri)) {
            decoded = input == null
                    ? null
                    : BitmapFactory.decodeStream(input, null, decode);
        }
        if (decoded == null) {
            throw new IOException("Unable to decode image");
        }
        int orientation;
        try (InputStream input = context.getContentResolver().openInputStream(sourceUri)) {
            orientation = ImageNormalize.orientation(input);
        }
        Bitmap upright = ImageNormalize.opaque(ImageNormalize.upright(decoded, orientation));
        int edge = Math.max(upright.getWidth(), upright.getHeight());
        Bitmap sized = upright;
        if (edge > maxEdge) {
            float scale = maxEdge / (float) edge;
            sized = Bitmap.createScaledBitmap(
                    upright,
                    Math.max(1, Math.round(upright.getWidth() * scale)),
                    Math.max(1, Math.round(upright.getHeight() * scale)),
                    true
            );
        }
        boolean compressed = sized.compress(Bitmap.CompressFormat.JPEG, 84, output);
        if (sized != upright) {
            sized.recycle();
        }
        upright.recycle();
        if (!compressed) {
            throw new IOException("Unable to encode image");
        }
    }

    public static synchronized String readUsageFile(Context context, String fileName)
            throws IOException {
        requireUsageFileName(fileName);
        if (!hasSelectedStorage(context)) {
            File file = new File(privateUsageDirectory(context), fileName);
            return file.exists() ? readText(new FileInputStream(file)) : null;
        }
        DocumentFile directory = externalAccountDirectory(context, selectedRoot(context))
                .findFile(USAGE_DIRECTORY);
        DocumentFile file = directory == null ? null : findText(directory, fileName);
        return file == null ? null : readText(context.getContentResolver().openInputStream(file.getUri()));
    }

    public static synchronized void writeUsageFile(
            Context context,
            String fileName,
            String contents
    ) throws IOException {
        requireUsageFileName(fileName);
        if (!hasSelectedStorage(context)) {
            writeText(new File(privateUsageDirectory(context), fileName), contents);
            return;
        }
        writeText(
                context,
                findOrCreateDirectory(externalAccountDirectory(context, selectedRoot(context)),
                        USAGE_DIRECTORY),
                fileName,
                contents
        );
    }

    public static synchronized void deleteUsageFile(Context context, String fileName)
            throws IOException {
        requireUsageFileName(fileName);
        if (!hasSelectedStorage(context)) {
            File file = new File(privateUsageDirectory(context), fileName);
            if (file.exists() && !file.delete()) {
                throw new IOException("Unable to delete " + fileName);
            }
            return;
        }
        DocumentFile directory = externalAccountDirectory(context, selectedRoot(context))
                .findFile(USAGE_DIRECTORY);
        DocumentFile file = directory == null ? null : directory.findFile(fileName);
        if (file != null && !file.delete()) {
            throw new IOException("Unable to delete " + fileName);
        }
    }

    private static File privateUsageDirectory(Context context) {
        return new File(privateAccountDirectory(context), USAGE_DIRECTORY);
    }

    private static void requireUsageFileName(String fileName) throws IOException {
        if (fileName == null || !fileName.matches("[A-Za-z0-9_-]{1,64}\\.json")) {
            throw new IOException("Invalid usage file");
        }
    }

    public static synchronized String readLorebookFile(Context context, String fileName)
            throws IOException {
        requireLorebookFileName(fileName);
        if (!hasSelectedStorage(context)) {
            File file = new File(privateLorebookDirectory(context), fileName);
            return file.exists() ? readText(new FileInputStream(file)) : null;
        }
        DocumentFile directory = externalAccountDirectory(context, selectedRoot(context))
                .findFile(LOREBOOKS_DIRECTORY);
        DocumentFile file = directory == null ? null : findText(directory, fileName);
        return file == null ? null : readText(context.getContentResolver().openInputStream(file.getUri()));
    }

    public static synchronized void writeLorebookFile(
            Context context,
            String fileName,
            String contents
    ) throws IOException {
        requireLorebookFileName(fileName);
        if (!hasSelectedStorage(context)) {
            writeText(new File(privateLorebookDirectory(context), fileName), contents);
            return;
        }
        writeText(
                context,
                findOrCreateDirectory(externalAccountDirectory(context, selectedRoot(context)),
                        LOREBOOKS_DIRECTORY),
                fileName,
                contents
        );
    }

    public static synchronized void deleteLorebookFile(Context context, String fileName)
            throws IOException {
        requireLorebookFileName(fileName);
        if (!hasSelectedStorage(context)) {
            File file = new File(privateLorebookDirectory(context), fileName);
            if (file.exists() && !file.delete()) {
                throw new IOException("Unable to delete " + fileName);
            }
            return;
        }
        DocumentFile directory = externalAccountDirectory(context, selectedRoot(context))
                .findFile(LOREBOOKS_DIRECTORY);
        DocumentFile file = directory == null ? null : directory.findFile(fileName);
        if (file != null && !file.delete()) {
            throw new IOException("Unable to delete " + fileName);
        }
    }

    public static synchronized List<String> listLorebookFiles(Context context) throws IOException {
        List<String> fileNames = new ArrayList<>();
        if (!hasSelectedStorage(context)) {
            File[] files = privateLorebookDirectory(context).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && validLorebookFileName(file.getName())) {
                        fileNames.add(file.getName());
                    }
                }
            }
        } else {
            DocumentFile directory = externalAccountDirectory(context, selectedRoot(context))
                    .findFile(LOREBOOKS_DIRECTORY);
            if (directory != null) {
                for (DocumentFile file : directory.listFiles()) {
                    String fileName = file.getName();
                    if (file.isFile() && validLorebookFileName(fileName)) {
                        fileNames.add(fileName);
                    }
                }
            }
        }
        Collections.sort(fileNames);
        return fileNames;
    }

    private static File privateLorebookDirectory(Context context) {
        return new File(privateAccountDirectory(context), LOREBOOKS_DIRECTORY);
    }

    private static boolean validLorebookFileName(String fileName) {
        return fileName != null && fileName.matches("[A-Za-z0-9_-]{1,80}\\.json");
    }

    private static void requireLorebookFileName(String fileName) throws IOException {
        if (!validLorebookFileName(fileName)) {
            throw new IOException("Invalid lorebook file");
        }
    }

    private static void requireMemoryPath(String characterId, String relativePath) throws IOException {
        if (characterId == null || !characterId.matches("[A-Za-z0-9._-]{1,96}")
                || characterId.startsWith(".")
                || relativePath == null
                || (!relativePath.matches("[a-z_]{1,32}\\.json")
                && !relativePath.matches(
                "vectors/[0-9]{4}-[0-9]{2}-[0-9]{2}\\.jsonl"))) {
            throw new IOException("Invalid memory path");
        }
    }

    private static File privateMemoryFile(
            Context context,
            String characterId,
            String relativePath
    ) {
        return new File(new File(new File(privateCharactersDirectory(context), characterId),
                MEMORY_DIRECTORY), relativePath);
    }

    private static DocumentFile externalMemoryParent(
            Context context,
            String characterId,
            String relativePath,
            boolean create
    ) throws IOException {
        DocumentFile characters = externalCharactersDirectory(context, selectedRoot(context));
        DocumentFile character = create ? findOrCreateDirectory(characters, characterId)
                : characters.findFile(characterId);
        if (character == null) {
            return null;
        }
        DocumentFile memory = create ? findOrCreateDirectory(character, MEMORY_DIRECTORY)
                : character.findFile(MEMORY_DIRECTORY);
        if (memory == null || !relativePath.contains("/")) {
            return memory;
        }
        return create ? findOrCreateDirectory(memory, MEMORY_VECTORS_DIRECTORY)
                : memory.findFile(MEMORY_VECTORS_DIRECTORY);
    }

    private static String memoryFileName(String relativePath) {
        int separator = relativePath.lastIndexOf('/');
        return separator < 0 ? relativePath : relativePath.substring(separator + 1);
    }

    public static synchronized String readMemoryFile(
            Context context,
            String characterId,
            String relativePath
    ) throws IOException {
        InputStream input = openMemoryFile(context, characterId, relativePath);
        return input == null ? null : readText(input);
    }

    public static synchronized InputStream openMemoryFile(
            Context context,
            String characterId,
            String relativePath
    ) throws IOException {
        requireMemoryPath(characterId, relativePath);
        if (!hasSelectedStorage(context)) {
            File file = privateMemoryFile(context, characterId, relativePath);
            return file.exists() ? new FileInputStream(file) : null;
        }
        DocumentFile parent = externalMemoryParent(context, characterId, relativePath, false);
        DocumentFile file = parent == null ? null : findText(parent, memoryFileName(relativePath));
        return file == null ? null : context.getContentResolver().openInputStream(file.getUri());
    }

    public static synchronized void writeMemoryFile(
            Context context,
            String characterId,
            String relativePath,
            String contents
    ) throws IOException {
        DataSync.onCharacterChanged(context, characterId);
        requireMemoryPath(characterId, relativePath);
        if (!hasSelectedStorage(context)) {
            writeText(privateMemoryFile(context, characterId, relativePath), contents);
            return;
        }
        DocumentFile parent = externalMemoryParent(context, characterId, relativePath, true);
        writeText(context, parent, memoryFileName(relativePath), contents);
    }

    public static synchronized void appendMemoryFile(
            Context context,
            String characterId,
            String relativePath,
            String contents
    ) throws IOException {
        requireMemoryPath(characterId, relativePath);
        byte[] encoded = contents.getBytes(StandardCharsets.UTF_8);
        if (!hasSelectedStorage(context)) {
            File file = privateMemoryFile(context, characterId, relativePath);
            File parent = file.getParentFile();
            if (parent == null) {
                throw new IOException("Unable to locate memory directory");
            }
            ensureDirectory(parent);
            try (OutputStream output = new FileOutputStream(file, true)) {
                output.write(encoded);
            }
            return;
        }
        // Append through the provider; if it rejects append mode, rewrite the
        // whole file with the new contents added.
        DocumentFile parent = externalMemoryParent(context, characterId, relativePath, true);
        String name = memoryFileName(relativePath);
        DocumentFile file = findText(parent, name);
        if (file == null) {
            writeText(context, parent, name, contents);
            return;
        }
        try (OutputStream output = context.getContentResolver()
                .openOutputStream(file.getUri(), "wa")) {
            if (output == null) {
                throw new IOException("Unable to open " + name);
            }
            output.write(encoded);
        } catch (Exception exception) {
            String previous;
            try (InputStream input = context.getContentResolver().openInputStream(file.getUri())) {
                previous = readText(input);
            }
            writeText(context, parent, name, previous + contents);
        }
    }

    public static synchronized List<String> listMemoryVectorFiles(
            Context context,
            String characterId
    ) throws IOException {
        requireMemoryPath(characterId, "state.json");
        List<String> files = new ArrayList<>();
        if (!hasSelectedStorage(context)) {
            File directory = new File(new File(privateCharactersDirectory(context), characterId),
                    MEMORY_DIRECTORY + "/" + MEMORY_VECTORS_DIRECTORY);
            File[] values = directory.listFiles();
            if (values != null) {
                for (File value : values) {
                    if (value.isFile()
                            && value.getName().matches("[0-9]{4}-[0-9]{2}-[0-9]{2}\\.jsonl")) {
                        files.add(value.getName());
                    }
                }
            }
        } else {
            DocumentFile directory = externalMemoryParent(context, characterId,
                    MEMORY_VECTORS_DIRECTORY + "/x", false);
            if (directory != null) {
                for (DocumentFile value : directory.listFiles()) {
                    String name = value.getName();
                    if (value.isFile() && name != null
                            && name.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}\\.jsonl")) {
                        files.add(name);
                    }
                }
            }
        }
        Collections.sort(files);
        return files;
    }

    public static synchronized void deleteMemoryVectorFiles(
            Context context,
            String characterId
    ) throws IOException {
        for (String name : listMemoryVectorFiles(context, characterId)) {
            String relativePath = MEMORY_VECTORS_DIRECTORY + "/" + name;
            if (!hasSelectedStorage(context)) {
                File file = privateMemoryFile(context, characterId, relativePath);
                if (file.exists() && !file.delete()) {
                    throw new IOException("Unable to delete " + name);
                }
                continue;
            }
            DocumentFile parent = externalMemoryParent(context, characterId, relativePath, false);
            DocumentFile file = parent == null ? null : parent.findFile(name);
            if (file != null && !file.delete()) {
                throw new IOException("Unable to delete " + name);
            }
        }
    }

    public static Uri migratePrivateData(Context context, Uri treeUri) throws IOException {
        DocumentFile selected = DocumentFile.fromTreeUri(context, treeUri);
        if (selected == null || !selected.canRead() || !selected.canWrite()) {
            throw new IOException("Selected directory is not writable");
        }
        DocumentFile accounts = selected.findFile("accounts");
        DocumentFile accountDirectory = accounts == null ? null
                : accounts.findFile(activeAccountDirectoryName(context));
        boolean selectedHasAccountData = accountDirectory != null
                && accountHasDurableData(accountDirectory);

        ensureExternalStructure(selected);

        DocumentFile accountParent = externalAccountDirectory(context, selected);
        if (!selectedHasAccountData) {
            File account = privateAccountDirectory(context);
            if (account.exists()) {
                copyDirectory(context, account, accountParent);
            }
        }
        preferences(context).edit().putString(KEY_TREE_URI, treeUri.toString()).apply();
        return getStoredProfileAvatarUri(context);
    }

    /** Copies the active account from the selected external root into private storage. */
    public static synchronized void migrateToPrivateData(Context context) throws IOException {
        if (!hasSelectedStorage(context)) {
            return;
        }
        String previousTreeUri = getStorageTreeUri(context);
        File archive = new File(context.getCacheDir(), "storage_migrate_private.zip");
        File work = new File(context.getCacheDir(), "storage_migrate_private_work");
        JSONObject manifest;
        try {
            manifest = new JSONObject()
                    .put("format", ARCHIVE_FORMAT)
                    .put("purpose", "migrate_to_private");
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
        try {
            writeAccountArchive(context, new FileOutputStream(archive, false), manifest);
        } catch (IOException exception) {
            archive.delete();
            throw exception;
        }
        // Park, rather than delete, the existing private tree so a failed
        // restore can put it back.
        File privateAccount = privateAccountDirectory(context);
        File parked = new File(privateAccount.getParentFile(),
                '.' + privateAccount.getName() + ".before_migrate");
        deleteRecursively(parked);
        if (privateAccount.exists() && !privateAccount.renameTo(parked)) {
            archive.delete();
            throw new IOException("Unable to move the old private data aside");
        }
        // Unbind the external folder so the restore below targets private storage.
        preferences(context).edit().remove(KEY_TREE_URI).commit();
        try {
            ensureDirectory(privateAccountDirectory(context));
            restoreAccountArchive(context, archive, work);
            // The parked tree is no longer needed; removing it is best-effort.
            File doomed = new File(privateAccount.getParentFile(),
                    '.' + privateAccount.getName() + ".previous");
            deleteRecursively(doomed);
            if (parked.exists() && !parked.renameTo(doomed)) {
                deleteRecursively(parked);
            }
        } catch (IOException exception) {
            // Restore the pre-migration state on every failure path.
            deleteRecursively(privateAccount);
            if (parked.exists() && !parked.renameTo(privateAccount)) {
                Log.w("AppStorage", "Unable to restore the parked private data");
            }
            preferences(context).edit().putString(KEY_TREE_URI, previousTreeUri).commit();
            throw exception;
        } finally {
            if (!archive.delete()) {
                archive.deleteOnExit();
            }
        }
    }

    public static void clearSelectedStorage(Context context) {
        preferences(context).edit().remove(KEY_TREE_URI).apply();
    }

    /**
     * True when no folder is bound, or when the bound folder can still be read
     * and written.
     */
    public static boolean selectedStorageAccessible(Context context) {
        if (!hasSelectedStorage(context)) {
            return true;
        }
        try {
            DocumentFile tree = DocumentFile.fromTreeUri(
                    context,
                    Uri.parse(getStorageTreeUri(context))
            );
            return tree != null && tree.canRead() && tree.canWrite();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The bound folder's display name, falling back to the last segment of the
     * tree URI, or "" when none is bound.
     */
    public static String selectedStorageName(Context context) {
        if (!hasSelectedStorage(context)) {
            return "";
        }
        try {
            DocumentFile tree = DocumentFile.fromTreeUri(
                    context,
                    Uri.parse(getStorageTreeUri(context))
            );
            String displayName = tree == null ? null : tree.getName();
            if (displayName != null && !displayName.isEmpty()) {
                return displayName;
            }
        } catch (Exception ignored) {
            // Fall through to the provider-encoded fallback.
        }
        String fallback = Uri.parse(getStorageTreeUri(context)).getLastPathSegment();
        if (fallback == null) {
            return "";
        }
        int volume = fallback.lastIndexOf(':');
        if (volume >= 0) {
            fallback = fallback.substring(volume + 1);
        }
        int directory = fallback.lastIndexOf('/');
        if (directory >= 0) {
            fallback = fallback.substring(directory + 1);
        }
        return fallback;
    }

    /** Whether a tree URI holds durable data for the active account. */
    public static boolean treeHasAccountData(Context context, Uri treeUri) {
        try {
            DocumentFile tree = DocumentFile.fromTreeUri(context, treeUri);
            if (tree == null || !tree.canRead()) {
                return false;
            }
            DocumentFile accounts = tree.findFile("accounts");
            DocumentFile account = accounts == null ? null
                    : accounts.findFile(activeAccountDirectoryName(context));
            return account != null && accountHasDurableData(account);
        } catch (Exception exception) {
            return false;
        }
    }

    /** Binds storage to a tree without migrating anything into it. */
    public static void useTreeForRescue(Context context, Uri treeUri) {
        preferences(context).edit().putString(KEY_TREE_URI, treeUri.toString()).commit();
    }

    private static DocumentFile selectedRoot(Context context) throws IOException {
        DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse(getStorageTreeUri(context)));
        if (root == null || !root.canWrite()) {
            throw new IOException("Selected directory is not writable");
        }
        return root;
    }

    private static File privateProfileDirectory(Context context) {
        return new File(privateAccountDirectory(context), PROFILE_DIRECTORY);
    }

    private static File privateCharactersDirectory(Context context) {
        return new File(privateAccountDirectory(context), CHARACTERS_DIRECTORY);
    }

    private static File privateStickersDirectory(Context context) {
        return new File(privateAccountDirectory(context), STICKERS_DIRECTORY);
    }

    /**
     * True when no external folder is bound and the private account directory
     * still holds the cloud restore marker.
     */
    static synchronized boolean restorePending(Context context) {
        if (hasSelectedStorage(context)) {
            return false;
        }
        return new File(privateAccountDirectory(context), CLOUD_RESTORE_MARKER).exists();
    }

    /** The private account directory, whether or not an external folder is also selected. */
    static File privateAccountDirectoryForMigration(Context context) {
        return privateAccountDirectory(context);
    }

    private static File privateAccountDirectory(Context context) {
        return new File(
                new File(getPrivateRoot(context), "accounts"),
                activeAccountDirectoryName(context)
        );
    }

    private static DocumentFile externalAccountDirectory(
            Context context,
            DocumentFile root
    ) throws IOException {
        DocumentFile accounts = findOrCreateDirectory(root, "accounts");
        DocumentFile account = findOrCreateDirectory(accounts, activeAccountDirectoryName(context));
        for (String directory : ACCOUNT_DIRECTORIES) {
            findOrCreateDirectory(account, directory);
        }
        return account;
    }

    private static DocumentFile externalProfileDirectory(
            Context context,
            DocumentFile root
    ) throws IOException {
        return findOrCreateDirectory(
                externalAccountDirectory(context, root),
                PROFILE_DIRECTORY
        );
    }

    private static DocumentFile externalCharactersDirectory(
            Context context,
            DocumentFile root
    ) throws IOException {
        return findOrCreateDirectory(
                externalAccountDirectory(context, root),
                CHARACTERS_DIRECTORY
        );
    }

    private static DocumentFile externalStickersDirectory(
            Context context,
            DocumentFile root
    ) throws IOException {
        return findOrCreateDirectory(
                externalAccountDirectory(context, root),
                STICKERS_DIRECTORY
        );
    }

    private static String activeAccountDirectoryName(Context context) {
        int userId = AuthSession.getUserId(context);
        // Debug builds use a separate prefix so their account trees stay apart.
        String environment = ApiEnvironment.isDebug() ? "debug_" : "";
        if (userId > 0) {
            return environment + "user_" + userId;
        }
        String username = AuthSession.getUsername(context).replaceAll("[^A-Za-z0-9._-]", "_");
        return environment + (username.isEmpty() ? "local" : username);
    }

    private static void copyDirectory(
            Context context,
            File source,
            DocumentFile targetParent
    ) throws IOException {
        File[] files = source.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                DocumentFile child = findOrCreateDirectory(targetParent, file.getName());
                copyDirectory(context, file, child);
                continue;
            }
            DocumentFile existing = targetParent.findFile(file.getName());
            if (existing != null && !existing.delete()) {
                throw new IOException("Unable to overwrite " + file.getName());
            }
            DocumentFile target = targetParent.createFile(
                    "application/octet-stream",
                    file.getName()
            );
            if (target == null) {
                throw new IOException("Unable to create " + file.getName());
            }
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = context.getContentResolver().openOutputStream(target.getUri(), "w")) {
                copy(input, output);
            }
        }
    }

    private static DocumentFile findOrCreateDirectory(DocumentFile parent, String name)
            throws IOException {
        DocumentFile directory = parent.findFile(name);
        if (directory == null) {
            directory = parent.createDirectory(name);
        }
        if (directory == null || !directory.isDirectory()) {
            throw new IOException("Unable to create " + name);
        }
        return directory;
    }

    private static boolean accountHasDurableData(DocumentFile account) {
        if (account.findFile(APP_CONFIG_FILE) != null) {
            return true;
        }
        DocumentFile profile = account.findFile(PROFILE_DIRECTORY);
        if (profile != null && profile.findFile(AVATAR_FILE) != null) {
            return true;
        }
        DocumentFile characters = account.findFile(CHARACTERS_DIRECTORY);
        if (characters != null) {
            if (characters.findFile(CHARACTERS_INDEX_FILE) != null) {
                return true;
            }
            for (DocumentFile child : characters.listFiles()) {
                if (child.isDirectory() && child.findFile("card.json") != null) {
                    return true;
                }
            }
        }
        DocumentFile stickers = account.findFile(STICKERS_DIRECTORY);
        return stickers != null && stickers.findFile(STICKERS_INDEX_FILE) != null;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        if (input == null || output == null) {
            throw new IOException("Unable to open stream");
        }
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }

    private static void writeText(File file, String value) throws IOException {
        // Write completely before replacing the old file. A process death at any point leaves
        // either the old file or the new file in place, never an empty JSON document.
        File directory = file.getParentFile();
        if (directory == null) {
            throw new IOException("Unable to locate file directory");
        }
        ensureDirectory(directory);
        File temporary = new File(directory, '.' + file.getName() + ".tmp");
        try (OutputStream output = new FileOutputStream(temporary, false)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
        }
        File backup = new File(directory, '.' + file.getName() + ".bak");
        if (backup.exists() && !backup.delete()) {
            throw new IOException("Unable to replace backup");
        }
        if (file.exists()) {
            // Keep the old file in place; the rename below replaces it in one step.
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = new FileOutputStream(backup, false)) {
                copy(input, output);
            } catch (IOException exception) {
                throw new IOException("Unable to prepare file replacement", exception);
            }
        }
        if (!temporary.renameTo(file)) {
            if (backup.exists()) {
                backup.renameTo(file);
            }
            throw new IOException("Unable to complete file replacement");
        }
        if (backup.exists() && !backup.delete()) {
            throw new IOException("Unable to remove backup");
        }
    }

    private static String readText(InputStream input) throws IOException {
        if (input == null) {
            throw new IOException("Unable to open message history");
        }
        try (InputStream ownedInput = input) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            int count;
            while ((count = ownedInput.read(block)) != -1) {
                buffer.write(block, 0, count);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject readJson(File file) {
        try (InputStream input = new FileInputStream(file)) {
            return new JSONObject(readText(input));
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    private static JSONObject readJson(Context context, DocumentFile file) {
        try {
            if (file == null) {
                return new JSONObject();
            }
            return new JSONObject(readText(context.getContentResolver().openInputStream(file.getUri())));
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    private static JSONArray readJsonArray(File file) {
        try (InputStream input = new FileInputStream(file)) {
            return new JSONArray(readText(input));
        } catch (Exception exception) {
            return new JSONArray();
        }
    }

    private static JSONArray readJsonArray(Context context, DocumentFile file) {
        try {
            if (file == null) {
                return new JSONArray();
            }
            return new JSONArray(readText(context.getContentResolver().openInputStream(file.getUri())));
        } catch (Exception exception) {
            return new JSONArray();
        }
    }

    /** Finds a file that writeText replaces; a replacement cut off between its renames is undone first. */
    private static DocumentFile findText(DocumentFile directory, String name) {
        DocumentFile file = directory.findFile(name);
        if (file != null) return file;
        DocumentFile backup = directory.findFile('.' + name + ".bak");
        return backup != null && backup.renameTo(name) ? directory.findFile(name) : null;
    }

    private static void writeText(
            Context context,
            DocumentFile directory,
            String fileName,
            String value
    ) throws IOException {
        // Write a temporary copy, move the old file to a backup name, then rename into place.
        String temporaryName = '.' + fileName + ".tmp";
        String backupName = '.' + fileName + ".bak";
        // Clear leftovers from an interrupted earlier write.
        DocumentFile stale = directory.findFile(temporaryName);
        if (stale != null && !stale.delete()) {
            throw new IOException("Unable to clear temporary file");
        }
        stale = directory.findFile(backupName);
        if (stale != null && !stale.delete()) {
            throw new IOException("Unable to clear backup file");
        }
        DocumentFile temporary = directory.createFile(
                "application/octet-stream",
                temporaryName
        );
        if (temporary == null) {
            throw new IOException("Unable to create temporary " + fileName);
        }
        try (OutputStream output = context.getContentResolver()
                .openOutputStream(temporary.getUri(), "w")) {
            if (output == null) {
                throw new IOException("Unable to open " + fileName);
            }
            output.write(value.getBytes(StandardCharsets.UTF_8));
        }
        DocumentFile existing = directory.findFile(fileName);
        if (existing != null && !existing.renameTo(backupName)) {
            temporary.delete();
            throw new IOException("Unable to prepare " + fileName + " replacement");
        }
        if (!temporary.renameTo(fileName)) {
            DocumentFile backup = directory.findFile(backupName);
            if (backup != null) {
                backup.renameTo(fileName);
            }
            throw new IOException("Unable to complete " + fileName + " replacement");
        }
        DocumentFile backup = directory.findFile(backupName);
        if (backup != null && !backup.delete()) {
            throw new IOException("Unable to remove " + fileName + " backup");
        }
    }

    private static void ensureDirectory(File directory) throws IOException {
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory.getName());
        }
    }

    private static void deleteContents(File directory) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            if (!child.delete()) {
                throw new IOException("Unable to remove migrated data");
            }
        }
    }

    private static boolean deleteDocumentTree(DocumentFile document) {
        if (document.isDirectory()) {
            for (DocumentFile child : document.listFiles()) {
                if (!deleteDocumentTree(child)) {
                    return false;
                }
            }
        }
        return document.delete();
    }

    private static void ensurePrivateStructure(File root) {
        for (String directory : DATA_DIRECTORIES) {
            File child = new File(root, directory);
            if (!child.exists()) {
                child.mkdirs();
            }
        }
    }

    private static void ensurePrivateAccountStructure(Context context, File root) {
        File account = new File(new File(root, "accounts"), activeAccountDirectoryName(context));
        for (String directory : ACCOUNT_DIRECTORIES) {
            File child = new File(account, directory);
            if (!child.exists()) {
                child.mkdirs();
            }
        }
    }

    private static void ensureExternalStructure(DocumentFile root) throws IOException {
        for (String directory : DATA_DIRECTORIES) {
            findOrCreateDirectory(root, directory);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // ===================================================================
    // Cloud backup archive
    // ===================================================================

    /** Archive format version written to and required in the manifest. */
    public static final int ARCHIVE_FORMAT = 1;

    /** Thrown when a restore is attempted onto local data that already exists. */
    public static final class AccountNotEmptyException extends IOException {
        AccountNotEmptyException() {
            super("The local account already contains user data");
        }
    }

    /**
     * True once local user data exists: a profile avatar, a profile name or
     * setting, a character card or a non-empty sticker index.
     */
    public static synchronized boolean hasAccountUserData(Context context) throws IOException {
        if (!hasSelectedStorage(context)) {
            File account = privateAccountDirectory(context);
            if (new File(account, CLOUD_RESTORE_MARKER).exists()) {
                // An unfinished restore leaves this marker; its data does not count.
                return false;
            }
            if (new File(new File(account, PROFILE_DIRECTORY), AVATAR_FILE).exists()) {
                return true;
            }
            if (configHasProfile(readJson(new File(account, APP_CONFIG_FILE)))) {
                return true;
            }
            File[] characters = new File(account, CHARACTERS_DIRECTORY).listFiles();
            if (characters != null) {
                for (File character : characters) {
                    if (character.isDirectory() && new File(character, "card.json").exists()) {
                        return true;
                    }
                }
            }
            return readJsonArray(new File(
                    new File(account, STICKERS_DIRECTORY),
                    STICKERS_INDEX_FILE
            )).length() > 0;
        }
        DocumentFile account = externalAccountDirectory(context, selectedRoot(context));
        if (account.findFile(CLOUD_RESTORE_MARKER) != null) {
            return false;
        }
        DocumentFile profile = account.findFile(PROFILE_DIRECTORY);
        if (profile != null && profile.findFile(AVATAR_FILE) != null) {
            return true;
        }
        if (configHasProfile(readJson(context, account.findFile(APP_CONFIG_FILE)))) {
            return true;
        }
        DocumentFile characters = account.findFile(CHARACTERS_DIRECTORY);
        if (characters != null) {
            for (DocumentFile character : characters.listFiles()) {
                if (character.isDirectory() && character.findFile("card.json") != null) {
                    return true;
                }
            }
        }
        DocumentFile stickers = account.findFile(STICKERS_DIRECTORY);
        return stickers != null && readJsonArray(
                context, stickers.findFile(STICKERS_INDEX_FILE)).length() > 0;
    }

    private static boolean configHasProfile(JSONObject config) {
        return !config.optString("display_name", "").trim().isEmpty()
                || !config.optString("user_setting", "").trim().isEmpty();
    }

    private static final String ARCHIVE_MANIFEST = "manifest.json";

    /**
     * Streams the active account into {@code output} as a zip archive. File and
     * document URIs that point into the account inside JSON files are replaced
     * with archive references.
     */
    public static synchronized void writeAccountArchive(
            Context context,
            OutputStream output,
            JSONObject manifest
    ) throws IOException {
        StringRewriter rewriter = archiveRewriter(context);
        try (MigrationExtras.ChecksumZipOutputStream zip =
                     new MigrationExtras.ChecksumZipOutputStream(new BufferedOutputStream(output))) {
            zip.setLevel(java.util.zip.Deflater.BEST_SPEED);
            zip.putNextEntry(new ZipEntry(ARCHIVE_MANIFEST));
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            if (!hasSelectedStorage(context)) {
                archiveDirectory(privateAccountDirectory(context), "", zip, rewriter);
            } else {
                archiveDocument(
                        context,
                        externalAccountDirectory(context, selectedRoot(context)),
                        "",
                        zip,
                        rewriter
                );
            }
            // Extra migration data goes into the same archive.
            MigrationExtras.export(context, zip);
            zip.finishChecksums();
        }
    }

    /**
     * Restores {@code archive} into local storage, refusing when the account is
     * not empty. The archive is extracted into {@code workDirectory} first, its
     * embedded checksums are verified before any entry reaches the account, and
     * the account is installed only when verification succeeds.
     */
    public static synchronized JSONObject restoreAccountArchive(
            Context context,
            File archive,
            File workDirectory
    ) throws IOException {
        if (hasAccountUserData(context)) {
            throw new AccountNotEmptyException();
        }
        deleteRecursively(workDirectory);
        ensureDirectory(workDirectory);
        try {
            List<String> dataFiles = new ArrayList<>();
            File extras = new File(workDirectory, ".migration_extras");
            Map<String, String[]> observed = new HashMap<>();
            JSONObject manifest = null;
            JSONObject checksums = null;
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(archive)))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    String name = entry.getName();
                    if (ARCHIVE_MANIFEST.equals(name)) {
                        byte[] bytes = readAll(zip);
                        observed.put(name, new String[] {
                                sha256Hex(bytes),
                                String.valueOf(bytes.length)
                        });
                        manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        continue;
                    }
                    if (MigrationExtras.CHECKSUMS.equals(name)) {
                        checksums = new JSONObject(new String(
                                readAll(zip), StandardCharsets.UTF_8));
                        continue;
                    }
                    String relative;
                    File output;
                    if (name.startsWith(MigrationExtras.PREFIX)) {
                        relative = name.substring(MigrationExtras.PREFIX.length());
                        if (!isSafeRelativePath(relative)) {
                            throw new IOException("Unexpected archive entry");
                        }
                        output = new File(extras, relative);
                    } else {
                        relative = name.startsWith(ARCHIVE_ACCOUNT_PREFIX)
                                ? name.substring(ARCHIVE_ACCOUNT_PREFIX.length())
                                : "";
                        if (!isSafeRelativePath(relative)) {
                            throw new IOException("Unexpected archive entry");
                        }
                        output = new File(workDirectory, relative);
                    }
                    ensureDirectory(output.getParentFile());
                    MessageDigest digest = newSha256();
                    try (DigestOutputStream destination =
                                 new DigestOutputStream(
                                         new FileOutputStream(output, false), digest)) {
                        copy(zip, destination);
                    }
                    long copiedLength = output.length();
                    observed.put(name, new String[] {
                            MigrationExtras.hex(digest.digest()),
                            String.valueOf(copiedLength)
                    });
                    if (!relative.isEmpty() && !"group_room_backup.jsonl".equals(relative) && !name.startsWith(MigrationExtras.PREFIX)) {
                        dataFiles.add(relative);
                    }
                }
            } catch (JSONException exception) {
                throw new IOException("Invalid backup manifest", exception);
            }
            if (manifest == null || manifest.optInt("format") != ARCHIVE_FORMAT) {
                throw new IOException("Unsupported backup format");
            }
            if (checksums == null && manifest.optBoolean("checksums", false)) {
                throw new IOException("Backup checksum mismatch");
            }
            // Verify before touching the live account.
            MigrationExtras.verify(checksums, observed);
            if (MigrationExtras.hasLocalRecords(context)) {
                throw new AccountNotEmptyException();
            }

            // Create a marker before replacing anything, so a failure leaves an
            // account that is explicitly incomplete rather than "not empty".
            AccountInstaller installer;
            if (hasSelectedStorage(context)) {
                installer = new DocumentInstaller(
                        context,
                        externalAccountDirectory(context, selectedRoot(context))
                );
            } else {
                installer = new FileInstaller(privateAccountDirectory(context));
            }
            installer.setMarker(true);

            // Binary files go first so the JSON rewrite can point at their installed URIs.
            for (String relative : dataFiles) {
                if (!isJsonFile(relative)) {
                    installer.copy(relative, new File(workDirectory, relative));
                }
            }
            StringRewriter rewriter = candidate -> {
                if (candidate.startsWith(ARCHIVE_URI_PREFIX)) {
                    return installer.uriFor(
                            candidate.substring(ARCHIVE_URI_PREFIX.length()));
                }
                return null;
            };
            // JSON files are rewritten so archive references point at the installed files.
            for (String relative : dataFiles) {
                if (!isJsonFile(relative)) {
                    continue;
                }
                byte[] bytes;
                try (InputStream input = new FileInputStream(new File(workDirectory, relative))) {
                    bytes = readAll(input);
                }
                installer.writeText(
                        relative,
                        new String(rewriteJson(bytes, relative, rewriter), StandardCharsets.UTF_8)
                );
            }
            installer.setMarker(false);
            MigrationExtras.install(context, extras);
            return manifest;
        } finally {
            LorebookStore.invalidate();
            deleteRecursively(workDirectory);
        }
    }

    private interface StringRewriter {
        String rewrite(String value);
    }

    private static void archiveDirectory(
            File directory,
            String prefix,
            ZipOutputStream zip,
            StringRewriter rewriter
    ) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (name.startsWith(".")) {
                // Hidden files such as temporary copies and markers stay out of the archive.
                continue;
            }
            String relative = prefix + name;
            if (child.isDirectory()) {
                archiveDirectory(child, relative + '/', zip, rewriter);
            } else {
                archiveEntry(zip, relative, new FileInputStream(child), rewriter);
            }
        }
    }

    private static void archiveDocument(
            Context context,
            DocumentFile directory,
            String prefix,
            ZipOutputStream zip,
            StringRewriter rewriter
    ) throws IOException {
        for (DocumentFile child : directory.listFiles()) {
            String name = child.getName();
            if (name == null || name.startsWith(".")) {
                continue;
            }
            String relative = prefix + name;
            if (child.isDirectory()) {
                archiveDocument(context, child, relative + '/', zip, rewriter);
            } else {
                archiveEntry(
                        zip,
                        relative,
                        context.getContentResolver().openInputStream(child.getUri()),
                        rewriter
                );
            }
        }
    }

    private static void archiveEntry(
            ZipOutputStream zip,
            String relative,
            InputStream input,
            StringRewriter rewriter
    ) throws IOException {
        if (input == null) {
            throw new IOException("Unable to read " + relative);
        }
        try (InputStream source = input) {
            zip.putNextEntry(new ZipEntry(ARCHIVE_ACCOUNT_PREFIX + relative));
            if (isJsonFile(relative)) {
                zip.write(rewriteJson(readAll(source), relative, rewriter));
            } else {
                copy(source, zip);
            }
            zip.closeEntry();
        }
    }

    /** Maps private file URIs and account document URIs to archive references. */
    private static StringRewriter archiveRewriter(Context context) throws IOException {
        String privatePrefix = Uri.fromFile(privateAccountDirectory(context)).toString() + '/';
        String externalPrefix = null;
        String authority = null;
        if (hasSelectedStorage(context)) {
            Uri accountUri = externalAccountDirectory(context, selectedRoot(context)).getUri();
            String accountId = documentId(accountUri);
            authority = accountUri.getAuthority();
            if (accountId != null) {
                externalPrefix = accountId + '/';
            }
        }
        String exportedPrivatePrefix = privatePrefix;
        String exportedExternalPrefix = externalPrefix;
        String exportedAuthority = authority;
        return candidate -> {
            if (candidate.startsWith(exportedPrivatePrefix)) {
                return archiveReference(Uri.decode(
                        candidate.substring(exportedPrivatePrefix.length())));
            }
            if (exportedExternalPrefix != null && candidate.startsWith("content://")) {
                Uri documentUri = Uri.parse(candidate);
                String itemId = exportedAuthority != null
                        && exportedAuthority.equals(documentUri.getAuthority())
                        ? documentId(documentUri) : null;
                if (itemId != null && itemId.startsWith(exportedExternalPrefix)) {
                    return archiveReference(
                            itemId.substring(exportedExternalPrefix.length()));
                }
            }
            return null;
        };
    }

    private static String archiveReference(String relative) {
        return isSafeRelativePath(relative) ? ARCHIVE_URI_PREFIX + relative : null;
    }

    /** Extracts a document ID from tree and document URIs without reconstructing paths. */
    private static String documentId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 4 && "tree".equals(segments.get(0))
                && "document".equals(segments.get(2))) {
            return segments.get(3);
        }
        if (segments.size() >= 2 && "document".equals(segments.get(0))) {
            return segments.get(1);
        }
        return null;
    }

    private static boolean isJsonFile(String relative) {
        return relative.endsWith(".json") || relative.endsWith(".jsonl");
    }

    private static MessageDigest newSha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    private static String sha256Hex(byte[] value) throws IOException {
        return MigrationExtras.hex(newSha256().digest(value));
    }

    /** Archive paths are slash-separated and never allowed to traverse. */
    private static boolean isSafeRelativePath(String relative) {
        if (relative == null || relative.isEmpty() || relative.length() > 512
                || relative.startsWith("/")
                || relative.indexOf('\\') >= 0
                || relative.indexOf('\u0000') >= 0) {
            return false;
        }
        for (String segment : relative.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    private static byte[] rewriteJson(byte[] input, String name, StringRewriter rewriter) {
        String text = new String(input, StandardCharsets.UTF_8);
        if (name.endsWith(".jsonl")) {
            String[] lines = text.split("\n", -1);
            StringBuilder builder = new StringBuilder(text.length());
            boolean changed = false;
            for (int i = 0; i < lines.length; i++) {
                String rewritten = rewriteJsonText(lines[i], rewriter);
                if (rewritten != null) {
                    changed = true;
                }
                builder.append(rewritten == null ? lines[i] : rewritten);
                if (i < lines.length - 1) {
                    builder.append('\n');
                }
            }
            return changed ? builder.toString().getBytes(StandardCharsets.UTF_8) : input;
        }
        String rewritten = rewriteJsonText(text, rewriter);
        return rewritten == null ? input : rewritten.getBytes(StandardCharsets.UTF_8);
    }

    private static String rewriteJsonText(String text, StringRewriter rewriter) {
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                return null;
            }
            return rewriteJsonValue(value, rewriter) ? value.toString() : null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static boolean rewriteJsonValue(
            Object value, StringRewriter rewriter) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            boolean changed = false;
            List<String> keys = new ArrayList<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            for (String key : keys) {
                Object child = object.get(key);
                if (child instanceof String) {
                    String replacement = rewriter.rewrite((String) child);
                    if (replacement != null && !replacement.equals(child)) {
                        object.put(key, replacement);
                        changed = true;
                    }
                } else if (rewriteJsonValue(child, rewriter)) {
                    changed = true;
                }
            }
            return changed;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            boolean changed = false;
            for (int i = 0; i < array.length(); i++) {
                Object child = array.get(i);
                if (child instanceof String) {
                    String replacement = rewriter.rewrite((String) child);
                    if (replacement != null && !replacement.equals(child)) {
                        array.put(i, replacement);
                        changed = true;
                    }
                } else if (rewriteJsonValue(child, rewriter)) {
                    changed = true;
                }
            }
            return changed;
        }
        return false;
    }

    private interface AccountInstaller {
        void setMarker(boolean present) throws IOException;

        void copy(String relative, File source) throws IOException;

        void writeText(String relative, String value) throws IOException;

        String uriFor(String relative);
    }

    private static final class FileInstaller implements AccountInstaller {
        private final File account;

        FileInstaller(File account) {
            this.account = account;
        }

        @Override
        public void setMarker(boolean present) throws IOException {
            File marker = new File(account, CLOUD_RESTORE_MARKER);
            if (present) {
                ensureDirectory(account);
                try (OutputStream ignored = new FileOutputStream(marker, false)) {
                    // Create an empty recovery marker.
                }
            } else if (marker.exists() && !marker.delete()) {
                throw new IOException("Unable to finish restore");
            }
        }

        @Override
        public void copy(String relative, File source) throws IOException {
            File destination = new File(account, relative);
            ensureDirectory(destination.getParentFile());
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = new FileOutputStream(destination, false)) {
                AppStorage.copy(input, output);
            }
        }

        @Override
        public void writeText(String relative, String value) throws IOException {
            AppStorage.writeText(new File(account, relative), value);
        }

        @Override
        public String uriFor(String relative) {
            return isSafeRelativePath(relative)
                    ? Uri.fromFile(new File(account, relative)).toString() : "";
        }
    }

    private static final class DocumentInstaller implements AccountInstaller {
        private final Context context;
        private final DocumentFile account;
        private final Map<String, DocumentFile> directories = new HashMap<>();
        private final Map<String, Map<String, DocumentFile>> listings = new HashMap<>();
        private final Map<String, String> installed = new HashMap<>();

        DocumentInstaller(Context context, DocumentFile account) {
            this.context = context;
            this.account = account;
            directories.put("", account);
        }

        @Override
        public void setMarker(boolean present) throws IOException {
            DocumentFile marker = account.findFile(CLOUD_RESTORE_MARKER);
            if (present) {
                if (marker == null
                        && account.createFile("application/octet-stream", CLOUD_RESTORE_MARKER)
                        == null) {
                    throw new IOException("Unable to start restore");
                }
            } else if (marker != null && !marker.delete()) {
                throw new IOException("Unable to finish restore");
            }
        }

        @Override
        public void copy(String relative, File source) throws IOException {
            String parentPath = parentPath(relative);
            String name = fileName(relative);
            DocumentFile parent = directory(parentPath);
            Map<String, DocumentFile> listing = listing(parentPath, parent);
            DocumentFile previous = listing.remove(name);
            if (previous != null && !previous.delete()) {
                throw new IOException("Unable to replace " + name);
            }
            DocumentFile destination = parent.createFile("application/octet-stream", name);
            if (destination == null) {
                throw new IOException("Unable to create " + name);
            }
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = context.getContentResolver()
                         .openOutputStream(destination.getUri(), "w")) {
                AppStorage.copy(input, output);
            }
            listing.put(name, destination);
            installed.put(relative, destination.getUri().toString());
        }

        @Override
        public void writeText(String relative, String value) throws IOException {
            String parentPath = parentPath(relative);
            AppStorage.writeText(context, directory(parentPath), fileName(relative), value);
            listings.remove(parentPath);
        }

        @Override
        public String uriFor(String relative) {
            String value = installed.get(relative);
            return value == null ? "" : value;
        }

        private DocumentFile directory(String relative) throws IOException {
            DocumentFile existing = directories.get(relative);
            if (existing != null) {
                return existing;
            }
            String parentPath = parentPath(relative);
            String name = fileName(relative);
            DocumentFile parent = directory(parentPath);
            Map<String, DocumentFile> listing = listing(parentPath, parent);
            DocumentFile directory = listing.get(name);
            if (directory == null || !directory.isDirectory()) {
                directory = parent.createDirectory(name);
                if (directory == null) {
                    throw new IOException("Unable to create " + name);
                }
                listing.put(name, directory);
            }
            directories.put(relative, directory);
            return directory;
        }

        private Map<String, DocumentFile> listing(String path, DocumentFile parent) {
            Map<String, DocumentFile> listing = listings.get(path);
            if (listing == null) {
                listing = new HashMap<>();
                for (DocumentFile child : parent.listFiles()) {
                    String name = child.getName();
                    if (name != null) {
                        listing.put(name, child);
                    }
                }
                listings.put(path, listing);
            }
            return listing;
        }

        private static String parentPath(String relative) {
            int separator = relative.lastIndexOf('/');
            return separator < 0 ? "" : relative.substring(0, separator);
        }

        private static String fileName(String relative) {
            return relative.substring(relative.lastIndexOf('/') + 1);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    /**
     * Removes the active account's private data and, when a folder is bound,
     * its external account directory.
     */
    static synchronized void deleteActiveAccountData(Context context) {
        String account = activeAccountDirectoryName(context);
        try {
            File privateAccount = new File(new File(getPrivateRoot(context), "accounts"), account);
            if (privateAccount.exists()) {
                deleteRecursively(privateAccount);
            }
        } catch (Exception ignored) {
            // Best effort.
        }
        if (!hasSelectedStorage(context)) {
            return;
        }
        try {
            DocumentFile accounts = selectedRoot(context).findFile("accounts");
            DocumentFile externalAccount = accounts == null ? null : accounts.findFile(account);
            if (externalAccount != null) {
                externalAccount.delete();
            }
        } catch (Exception ignored) {
            // A moved or revoked folder must not prevent local deletion.
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}

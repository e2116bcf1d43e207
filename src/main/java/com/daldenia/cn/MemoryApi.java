/*
 * Client for the embedding and rerank endpoints. Both build a payload with the session token and
 * an optional character id, trim and clip each text, and send it through call with a 45-second
 * read timeout. A failed result becomes a MemoryException whose flags mark insufficient fish or a
 * paused index. Embedding replies are decoded from Base64 little-endian float arrays and must
 * match the input count; rerank replies keep only in-range indices. Any other error is rewrapped
 * with its message or a fixed fallback message.
 */
package com.daldenia.cn;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Thin HTTP client for the embedding and rerank relays. */
final class MemoryApi {
    static final int EMBED_BATCH = 20;
    static final int MAX_TEXT_CHARS = 4000;
    static final int RERANK_MAX_DOCUMENTS = 120;
    static final String ERROR_INDEX_PAUSED = "memory_index_paused";
    private static final int READ_TIMEOUT_MS = 45000;

    /**
     * Both flags come from call; the two-argument constructor leaves indexPaused false, as all
     * in-method validation errors do.
     */
    static final class MemoryException extends Exception {
        final boolean insufficientFish;
        final boolean indexPaused;

        MemoryException(String message, boolean insufficientFish) {
            this(message, insufficientFish, false);
        }

        MemoryException(String message, boolean insufficientFish, boolean indexPaused) {
            super(message);
            this.insufficientFish = insufficientFish;
            this.indexPaused = indexPaused;
        }
    }

    /**
     * vectors and encoded run parallel to the input texts, in the same order; encoded keeps each
     * raw Base64 string beside its decoded vector.
     */
    static final class Embeddings {
        final String model;
        final int dimension;
        final List<float[]> vectors;
        final List<String> encoded;
        final double fishCharged;

        Embeddings(String model, int dimension, List<float[]> vectors, List<String> encoded, double fishCharged) {
            this.model = model;
            this.dimension = dimension;
            this.vectors = vectors;
            this.encoded = encoded;
            this.fishCharged = fishCharged;
        }
    }

    static final class Ranked {
        /**
         * Position in the documents list that was passed to rerank.
         */
        final int index;
        final double score;

        Ranked(int index, double score) {
            this.index = index;
            this.score = score;
        }
    }

    static final class Reranked {
        final List<Ranked> results;
        final double fishCharged;

        Reranked(List<Ranked> results, double fishCharged) {
            this.results = results;
            this.fishCharged = fishCharged;
        }
    }

    private MemoryApi() {
    }

    /**
     * isQuery chooses both text_type and purpose. The reply must have a positive dimension and
     * exactly one vector per input text, so three texts answered with two vectors throw, as does
     * any vector that fails to decode.
     */
    static Embeddings embed(Context context, String characterId, List<String> texts, boolean isQuery)
            throws MemoryException {
        try {
            JSONObject payload = AuthApi.payload(
                    "session_token", AuthSession.getSessionToken(context),
                    "text_type", isQuery ? "query" : "document",
                    "purpose", isQuery ? "search" : "index");
            if (characterId != null) {
                payload.put("character_id", characterId);
            }
            JSONArray values = new JSONArray();
            for (String text : texts) {
                values.put(clip(text));
            }
            payload.put("texts", values);
            JSONObject root = call("memory_embed.php", payload);
            int dimension = root.optInt("dimension");
            JSONArray encodedArray = root.optJSONArray("vectors");
            if (dimension <= 0 || encodedArray == null || encodedArray.length() != texts.size()) {
                throw new MemoryException("向量服务返回的数据不完整", false);
            }
            List<float[]> vectors = new ArrayList<>();
            List<String> encoded = new ArrayList<>();
            for (int index = 0; index < encodedArray.length(); index++) {
                String item = encodedArray.optString(index);
                float[] vector = decode(item, dimension);
                if (vector == null) {
                    throw new MemoryException("向量格式错误", false);
                }
                vectors.add(vector);
                encoded.add(item);
            }
            return new Embeddings(root.optString("model"), dimension, vectors, encoded, fishCharged(root));
        } catch (MemoryException e) {
            // Rethrown as is so the flags set by call survive the generic catch below.
            throw e;
        } catch (Exception e) {
            // JSON and transport errors are wrapped with both flags false.
            throw new MemoryException(e.getMessage() == null ? "向量服务请求失败" : e.getMessage(), false);
        }
    }

    static Reranked rerank(Context context, String characterId, String query, List<String> documents, int topN)
            throws MemoryException {
        try {
            JSONObject payload = AuthApi.payload(
                    "session_token", AuthSession.getSessionToken(context),
                    "query", query);
            if (characterId != null) {
                payload.put("character_id", characterId);
            }
            JSONArray values = new JSONArray();
            for (String document : documents) {
                values.put(clip(document));
            }
            payload.put("documents", values);
            // Clamped to 1 through 50: a topN of 0 sends 1 and 80 sends 50.
            payload.put("top_n", Math.max(1, Math.min(topN, 50)));
            JSONObject root = call("memory_rerank.php", payload);
            JSONArray resultArray = root.optJSONArray("results");
            List<Ranked> results = new ArrayList<>();
            // A missing results array gives an empty list, not an error.
            for (int index = 0; resultArray != null && index < resultArray.length(); index++) {
                JSONObject item = resultArray.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                int itemIndex = item.optInt("index", -1);
                // Items with no index (read as -1) or an index past the documents list are
                // skipped; a missing score becomes 0.0.
                if (itemIndex >= 0 && itemIndex < documents.size()) {
                    results.add(new Ranked(itemIndex, item.optDouble("score", 0.0)));
                }
            }
            return new Reranked(results, fishCharged(root));
        } catch (MemoryException e) {
            throw e;
        } catch (Exception e) {
            throw new MemoryException(e.getMessage() == null ? "重排序服务请求失败" : e.getMessage(), false);
        }
    }

    /**
     * The insufficient-fish flag looks at both the error code and the HTTP status, while the
     * paused flag needs the error code to equal ERROR_INDEX_PAUSED.
     */
    private static JSONObject call(String endpoint, JSONObject payload) throws MemoryException {
        AuthApi.Result result = AuthApi.postForResult(endpoint, payload, READ_TIMEOUT_MS);
        if (!result.success) {
            throw new MemoryException(
                    result.message,
                    ChatApi.isInsufficientFish(result.errorCode, result.statusCode),
                    ERROR_INDEX_PAUSED.equals(result.errorCode));
        }
        return result.data();
    }

    private static double fishCharged(JSONObject root) {
        JSONObject billing = root.optJSONObject("billing");
        // A reply without billing counts as zero, and a negative charge is raised to zero.
        return billing == null ? 0 : Math.max(0, billing.optDouble("fish_charged", 0));
    }

    /**
     * Null becomes empty; trimming comes first, so a 5000-character text keeps its first 4000
     * characters after trimming.
     */
    static String clip(String text) {
        String value = text == null ? "" : text.trim();
        return value.length() > MAX_TEXT_CHARS ? value.substring(0, MAX_TEXT_CHARS) : value;
    }

    /**
     * Each float takes four little-endian bytes, so dimension 1024 needs exactly 4096 decoded
     * bytes; a length mismatch or invalid Base64 returns null.
     */
    static float[] decode(String encoded, int dimension) {
        try {
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            if (bytes.length != dimension * 4) {
                return null;
            }
            float[] vector = new float[dimension];
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            buffer.asFloatBuffer().get(vector);
            return vector;
        } catch (Exception e) {
            return null;
        }
    }
}

package com.daldenia.cn;

import android.content.Context;

import java.io.File;

/** 角色专属背景图：files/character_backgrounds/&lt;角色 id&gt;.jpg（随本机数据一起备份）。 */
final class CharacterBackgrounds {

    private CharacterBackgrounds() {
    }

    /** 该角色背景图的位置；文件不一定存在。 */
    static File file(Context context, String characterId) {
        File directory = new File(context.getApplicationContext().getFilesDir(), "character_backgrounds");
        // Ids outside the stored-id alphabet never name a file, so they cannot leave the directory.
        String name = characterId != null && characterId.matches("[A-Za-z0-9._-]{1,96}")
                && !characterId.startsWith(".") ? characterId : "_";
        return new File(directory, name + ".jpg");
    }
}

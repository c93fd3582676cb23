package com.ld.sqysj

import com.google.gson.reflect.TypeToken
import com.ld.sqysj.network.model.AnnouncementItem

/**
 * Gson解析公告列表的类型
 */
private class AnnouncementListTypeToken : TypeToken<List<AnnouncementItem>>()

/*
 * Maps the detected phone brand to user-facing Chinese text: brand display names, system features
 * that may take over gestures, and the settings path for background running and auto-start. All
 * three functions read the same lazily detected brand.
 */
package com.torrato.ddz

/**
 * 按当前手机品牌给出的设置提示。
 */
object DeviceTips {
    /**
     * Detection runs on the first call to any function below, and the result is reused afterwards;
     * if detectPhoneBrand returns something other than a Brand, that first access throws
     * ClassCastException.
     */
    val brand: Lazy<RecorderFactory.Brand> = lazy {
        RecorderFactory.detectPhoneBrand() as RecorderFactory.Brand
    }

    /** 当前品牌的中文名（多个名字用"、"拼接）。 */
    fun brandNames(): String = when (brand.value) {
        RecorderFactory.Brand.XIAOMI -> "小米、红米"
        RecorderFactory.Brand.HUAWEI -> "华为"
        RecorderFactory.Brand.HONOR -> "荣耀"
        // The OPPO value also covers the OnePlus and realme names, so its conflict tip and guide
        // below apply to all three.
        RecorderFactory.Brand.OPPO -> "OPPO、一加、realme"
        RecorderFactory.Brand.VIVO -> "vivo、iQOO"
        RecorderFactory.Brand.SAMSUNG -> "三星"
        RecorderFactory.Brand.MEIZU -> "魅族"
        RecorderFactory.Brand.OTHER -> "这台手机"
    }

    /** 当前品牌上可能抢占双指或屏幕边缘手势的系统功能；魅族和其它机型为空。 */
    fun conflictTips(): String = when (brand.value) {
        RecorderFactory.Brand.XIAOMI ->
            "小米和红米上，双指长按一般归超级小爱的识屏管。"
        // Huawei and Honor share one conflict tip but get different auto-start guides.
        RecorderFactory.Brand.HUAWEI, RecorderFactory.Brand.HONOR ->
            "华为和荣耀上，指关节截屏、智慧识屏都可能抢走双指手势。"
        RecorderFactory.Brand.OPPO ->
            "OPPO 系上，智能侧边栏和系统手势会抢屏幕边缘，双指长按也可能被识屏占用。"
        RecorderFactory.Brand.VIVO ->
            "vivo 和 iQOO 上，Jovi 语音和智慧识屏会抢双指长按。"
        RecorderFactory.Brand.SAMSUNG ->
            "三星上，侧屏面板和系统手势可能抢屏幕边缘。"
        // These two brands get an empty string rather than a tip.
        RecorderFactory.Brand.MEIZU, RecorderFactory.Brand.OTHER -> ""
    }

    /** 当前品牌上允许后台运行和自启动的设置路径。 */
    fun autoStartGuide(): String = when (brand.value) {
        RecorderFactory.Brand.XIAOMI ->
            "设置，应用设置，应用管理，找到听见畅玩，省电策略选无限制；再回到应用管理，把自启动打开。"
        // Huawei's path turns automatic management off, while Honor's switches it to manual
        // management.
        RecorderFactory.Brand.HUAWEI ->
            "设置，应用，应用启动管理，找到听见畅玩，把自动管理关掉，自启动、关联启动、后台活动三项都打开。"
        RecorderFactory.Brand.HONOR ->
            "设置，应用，应用启动管理，找到听见畅玩，改成手动管理，自启动、关联启动、后台活动三项都打开。"
        RecorderFactory.Brand.OPPO ->
            "设置，电池，应用耗电管理，找到听见畅玩，允许后台运行，再允许自启动。"
        RecorderFactory.Brand.VIVO ->
            "设置，电池，后台耗电管理，找到听见畅玩，选允许后台高耗电；再到 i 管家里面把自启动打开。"
        RecorderFactory.Brand.SAMSUNG ->
            "设置，电池，后台使用限制，把听见畅玩从休眠应用里去掉。"
        RecorderFactory.Brand.MEIZU ->
            "设置，应用管理，找到听见畅玩，权限，把后台运行打开。"
        RecorderFactory.Brand.OTHER ->
            "设置里找到应用管理，打开听见畅玩的省电策略和自启动，把省电策略改成不限制。"
    }
}

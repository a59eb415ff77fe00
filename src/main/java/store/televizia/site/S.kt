/*
 * Looks up user-facing text by key in one of three languages, chosen by the shared, mutable lang
 * setting. Each key maps to an array ordered Georgian, Russian, English. t picks the array index
 * from lang at call time, so changing lang affects every later lookup but not strings already
 * fetched.
 */
package store.televizia.site

object S {
    /**
     * Any value other than "ru" or "en" selects index 0, the Georgian entry. The object is a
     * singleton, so this setting is shared process-wide.
     */
    var lang = "ka" // ka, ru, en

    /**
     * Every array must keep three entries in the order Georgian, Russian, English, because t
     * indexes them directly by position.
     */
    private val map = mapOf(
        "retry" to arrayOf("თავიდან ცდა", "Повторить", "Retry"),
        "error" to arrayOf("შეცდომა", "Ошибка", "Error"),
        "screen_fail" to arrayOf("ეკრანი ვერ ჩაიტვირთა", "Не удалось загрузить экран", "Could not load the screen"),
        "yes" to arrayOf("დიახ", "Да", "Yes"),
        "cancel" to arrayOf("გაუქმება", "Отмена", "Cancel"),
        "link_fail" to arrayOf("ბმული ვერ გაიხსნა", "Не удалось открыть ссылку", "Could not open the link"),
        "share" to arrayOf("გაზიარება", "Поделиться", "Share"),
        "copied" to arrayOf("დაკოპირდა", "Скопировано", "Copied"),
        "copy" to arrayOf("კოპირება", "Копировать", "Copy"),
        "no_file" to arrayOf("ფაილი არ არის არჩეული", "Файл не выбран", "No file selected"),
        "file_ok" to arrayOf("✔ არჩეულია", "✔ Выбрано", "✔ Selected"),
        "pick_file" to arrayOf("📎 ფაილის არჩევა", "📎 Выбрать файл", "📎 Choose a file"),
        "pick_receipt" to arrayOf("აირჩიეთ ქვითარი", "Выберите квитанцию", "Choose the receipt"),
        "login" to arrayOf("შესვლა", "Войти", "Sign in"),
        "register" to arrayOf("რეგისტრაცია", "Регистрация", "Register"),
        "lang_title" to arrayOf("ენა", "Язык", "Language"),
        "search_ch" to arrayOf("🔍 არხის ძებნა", "🔍 Поиск канала", "🔍 Search channels"),
        "show_more" to arrayOf("მეტის ჩვენება", "Показать ещё", "Show more"),
        "channels" to arrayOf("არხი", "каналов", "channels"),
        "nothing" to arrayOf("არხები ვერ მოიძებნა", "Каналы не найдены", "No channels found"),
        "no_loc" to arrayOf("მდებარეობა ვერ დადგინდა. ჩართეთ GPS და სცადეთ თავიდან.", "Не удалось определить местоположение. Включите GPS и повторите.", "Could not get your location. Turn on GPS and try again."),
        "locating" to arrayOf("ვადგენ მდებარეობას…", "Определяю местоположение…", "Finding your location…"),
        "close" to arrayOf("დახურვა", "Закрыть", "Close"),
        "play_fail" to arrayOf("ვიდეო ვერ ჩაირთო", "Не удалось включить видео", "Could not play the video"),
        "noconn" to arrayOf("კავშირის შეცდომა. შეამოწმეთ ინტერნეტი.", "Ошибка соединения. Проверьте интернет.", "Connection error. Check your internet."),
        "badresp" to arrayOf("სერვერის პასუხი არასწორია", "Неверный ответ сервера", "Invalid server response"),
        "back" to arrayOf("უკან", "Назад", "Back"),
        "tv_dl" to arrayOf("DEMOTV.EXAMPLE აპლიკაცია არ არის დაყენებული. იწყება გადმოწერა…", "Приложение DEMOTV.EXAMPLE не установлено. Начинается загрузка…", "The DEMOTV.EXAMPLE app is not installed. Download is starting…"),
        "tv_old" to arrayOf("ავტომატური შესვლისთვის საჭიროა DEMOTV.EXAMPLE აპლიკაციის 1.7.107 ან უფრო ახალი ვერსია.", "Для автоматического входа нужна версия приложения DEMOTV.EXAMPLE 1.7.107 или новее.", "Auto sign-in needs DEMOTV.EXAMPLE app version 1.7.107 or newer."),
        "tv_update" to arrayOf("განახლება", "Обновить", "Update"),
        "tv_open" to arrayOf("მაინც გახსნა", "Открыть всё равно", "Open anyway"),
        "song_prev" to arrayOf("წინა", "Пред.", "Prev"),
        "song_next" to arrayOf("შემდეგი", "След.", "Next"),
        "now_playing" to arrayOf("უკრავს", "Играет", "Now playing")
    )

    /**
     * Unknown keys come back unchanged, so a missing entry shows its raw key instead of failing.
     * For example, with lang "en" the index is 2, so t("back") gives "Back" and t("foo") gives
     * "foo".
     */
    fun t(k: String): String {
        val i = when (lang) { "ru" -> 1; "en" -> 2; else -> 0 }
        return map[k]?.get(i) ?: k
    }
}

package org.teldatra.plugin.ai.aixflow.dao;

/**
 * Определения таблиц для модуля AIxflow.
 */
public class Tables {
    
    /** Таблица задач транскрибирования файлов */
    public static final String TABLE_FILE_AIXFLOW_TASKS = " file_aixflow_tasks ";
    
    /** Таблица результатов анализа AIxflow */
    public static final String TABLE_AIXFLOW_RESULTS = " aixflow_results ";
}

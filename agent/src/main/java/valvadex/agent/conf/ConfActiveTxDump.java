package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfActiveTxDump {
	public final static String DEFAULT_DIR="dump-active-tx";
	
	/**
	 * activetx dump 기능 활성 상태
	 *
	 * @default false
	 */
	public static boolean active_tx_dump_enabled = false;

	/**
	 * dump 대상 activeTx 개수 상한.
	 *
	 * @unit EA
	 * @default 100
	 */
	public static int active_tx_dump_count = 100;

	/**
	 * dump 주기. 최소 10초 미만으로 설정할 수 없음.
	 *
	 * @unit Milliseconds
	 * @default 180000
	 */
	public static long active_tx_dump_interval = 180_000;

	/**
	 * dump 파일을 저장할 경로.
	 *
	 * @default dump-active-tx
	 */
	public static String active_tx_dump_dir = DEFAULT_DIR;

	/**
	 * dump JSON 파일 생성 여부.
	 *
	 * @default true
	 */
	public static boolean active_tx_dump_json_enabled = true;

	/**
	 * TXT 파일 동시 생성 여부.
	 *
	 * @default false
	 */
	public static boolean active_tx_dump_txt_enabled = false;

	/**
	 * plain SQL text 저장 여부. 기본 꺼짐.
	 *
	 * @default false
	 */
	public static boolean active_tx_dump_sql_plain_enabled = false;

	/**
	 * dump 보존 일수.
	 *
	 * @unit Days
	 * @default 7
	 */
	public static int active_tx_dump_keep_days = 7;

	/**
	 * dump 보존 파일 개수. 0 미만은 0으로 맞춤.
	 *
	 * @unit EA
	 * @default 0
	 */
	public static int active_tx_dump_keep_files = 0;

	/**
	 * dump 보존 용량 상한. 최소 1.
	 *
	 * @unit MB
	 * @default 2048
	 */
	public static long active_tx_dump_keep_mb = 2048;

	/**
	 * dump 디스크 여유 공간 하한. 음수는 0으로 맞춤.
	 *
	 * @unit MB
	 * @default 1024
	 */
	public static long active_tx_dump_min_free_mb = 1024;

	/** thread별 stack 최대 깊이 */
	public static int active_tx_dump_stack_depth = 100;

	/** thread별 stack 최대 라인 수 */
	public static int active_tx_dump_max_count = 1000;

	/** dump 파일 전체에서 보관 가능한 step 최대 개수 */
	public static int active_tx_dump_step_max = 100;

	/** transaction별 step 최대 개수 */
	public static int active_tx_dump_step_tx_max = 100;

	/** 개별 SQL text 최대 길이 */
	public static int active_tx_dump_sql_max_length = 10_000;

	/** step 텍스트 필드 최대 길이 */
	public static int active_tx_dump_step_text_max_length = 2_000;

	/** SQL text 캐시 전체 용량 상한 (메모리 캡) */
	public static long active_tx_dump_text_cache_mb = 8;

	/**
	 * activetx dump 디버그 로깅 활성 상태.
	 *
	 * @default false
	 */
	public static boolean debug_active_tx_dump_enabled = false;

	public static void apply(Configure conf) {
		active_tx_dump_enabled = conf.getBoolean("active_tx_dump_enabled", false);
		active_tx_dump_count = conf.getInt("active_tx_dump_count", 100, 1);
		// Intervals under 10 seconds are raised to 10 seconds, so 5000 becomes 10000.
		active_tx_dump_interval = Math.max(conf.getLong("active_tx_dump_interval", 180_000L), 10_000L);
		active_tx_dump_dir = conf.getValue("active_tx_dump_dir", DEFAULT_DIR);
		active_tx_dump_json_enabled = conf.getBoolean("active_tx_dump_json_enabled", true);
		active_tx_dump_txt_enabled = conf.getBoolean("active_tx_dump_txt_enabled", false);
		active_tx_dump_sql_plain_enabled = conf.getBoolean("active_tx_dump_sql_plain_enabled", false);
		// Unlike the other limits, keep days gets no lower bound here, so zero or negative values
		// pass through.
		active_tx_dump_keep_days = conf.getInt("active_tx_dump_keep_days", 7);
		active_tx_dump_keep_files = conf.getInt("active_tx_dump_keep_files", 0, 0);
		// The retention cap is never below 1 MB, so a configured 0 becomes 1.
		active_tx_dump_keep_mb = Math.max(conf.getLong("active_tx_dump_keep_mb", 2048L), 1L);
		// Only negative values are clamped, so 0 is allowed and -5 becomes 0.
		active_tx_dump_min_free_mb = Math.max(conf.getLong("active_tx_dump_min_free_mb", 1024L), 0L);
		active_tx_dump_stack_depth = conf.getInt("active_tx_dump_stack_depth", 100, 1);
		active_tx_dump_max_count = conf.getInt("active_tx_dump_max_count", 1000, 1);
		active_tx_dump_step_max = conf.getInt("active_tx_dump_step_max", 100, 0);
		active_tx_dump_step_tx_max = conf.getInt("active_tx_dump_step_tx_max", 100, 0);
		active_tx_dump_sql_max_length = conf.getInt("active_tx_dump_sql_max_length", 10_000, 100);
		active_tx_dump_step_text_max_length = conf.getInt("active_tx_dump_step_text_max_length", 2_000, 100);
		// The text cache is at least 1 MB, so 0 or a negative value becomes 1.
		active_tx_dump_text_cache_mb = Math.max(conf.getLong("active_tx_dump_text_cache_mb", 8L), 1L);
		debug_active_tx_dump_enabled = conf.getBoolean("debug_active_tx_dump_enabled", false);
	}

}

package com.dortevia.plugins.insights.ui.constants;

/**
 * The stage of a sync that a notification to Conversight tells of.
 */
public enum NotificationStageConst {
	GET_PLAN,
	GET_QUERIES,
	UPLOAD_PARQUET,
	COMMIT_AND_PUSH
}

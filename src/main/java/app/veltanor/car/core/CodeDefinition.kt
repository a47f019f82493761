/*
 * Holds one code entry as an immutable value, with nullable scope fields, source and review
 * metadata, and text entries keyed by string.
 */
package app.veltanor.car.core

/**
 * Equality and copy use every constructor field; services defaults to an empty list when omitted.
 */
data class CodeDefinition(
    val id: String,
    val code: String,
    val kind: String,
    val scopeMakeId: String?,
    val scopeModelId: String?,
    val scopeVariantId: String?,
    val scopePowertrains: List<String>?,
    val scopeEcu: String?,
    val version: Int,
    val reviewedAt: String?,
    val urgency: String?,
    val simulated: Boolean,
    val originalText: String?,
    val originalLocale: String?,
    val sourceTitle: String?,
    val sourceVersion: String?,
    val sourceUrl: String?,
    val text: Map<String, DefText>,
    val services: List<String> = emptyList()
)

package app.veltanor.car.core

/** Fixed list of service category keys. */
val SERVICE_CATEGORIES = listOf(
    "oil_service", "cabin_filter", "air_filter", "brakes", "tires", "battery_12v",
    "traction_battery", "coolant", "spark_plugs", "transmission", "inspection", "other",
)

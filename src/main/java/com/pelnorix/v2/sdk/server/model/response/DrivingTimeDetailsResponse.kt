package com.pelnorix.v2.sdk.server.model.response

import com.google.gson.annotations.SerializedName
import com.pelnorix.v2.sdk.server.model.DiagramEntry

/**
 * The daily average is in minutes, while the other durations are in hours. Equals and hashCode
 * compare the arrays by reference, and they leave out the code and message inherited from
 * BaseResult.
 */
data class DrivingTimeDetailsResponse (
    // Средняя продолжительность вождения за один день в минутах
    @SerializedName("DailyAverageDrivingTimeMin") var dailyAverageDrivingTimeMin: Double = 0.0,
    // Продолжительность вождения в часах, пришедшаяся на ночное время
    @SerializedName("NightHours") var nightHours: Double = 0.0,
    // Продолжительность вождения в часах, пришедшаяся на время "час пик"
    @SerializedName("RushHours") var rushHours: Double = 0.0,
    // Общая продолжительность вождения в часах
    @SerializedName("TotalDriveTimeHours") var totalDriveTimeHours: Double = 0.0,
    // Рейтинг по времени суток
    @SerializedName("RatingTimeOfDay") var ratingTimeOfDay: Double = 0.0,
    // Распределение продолжительности вождения в ночное время
    @SerializedName("NightHoursDiagram") var nightHoursDiagram: Array<DiagramEntry>? = null,
    // Распределение продолжительности вождения в часы пик
    @SerializedName("RushHoursDiagram") var rushHoursDiagram: Array<DiagramEntry>? = null,
    // Распределение продолжительности вождения по времени суток
    @SerializedName("DayHoursDiagram") var dayHoursDiagram: Array<DiagramEntry>? = null
): BaseResult()

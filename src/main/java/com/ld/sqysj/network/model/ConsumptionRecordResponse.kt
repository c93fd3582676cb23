/*
 * Names the consumption-records reply: the usual envelope holding ConsumptionData.
 */
package com.ld.sqysj.network.model

typealias ConsumptionRecordResponse = BaseResponse<ConsumptionData>

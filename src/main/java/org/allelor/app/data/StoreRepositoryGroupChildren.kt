package org.allelor.app.data

import org.allelor.app.contract.HitRecord

/** Child records of one group row, as hits. */
internal suspend fun StoreRepository.groupChildren(group: TimelineGroup, filter: TimelineFilter): List<HitRecord> =
    store.history.queryGroupChildren(
        group.packageName, group.userId, group.bucketStart,
        storeFilterOf(filter), showOngoing = !filter.excludeOngoing,
    ).map(::toHit)

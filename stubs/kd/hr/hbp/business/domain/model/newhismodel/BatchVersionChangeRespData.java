/*
 * Stand-in for the HR base platform's batch version change data: the event and the saved rows.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

public class BatchVersionChangeRespData {
    private final long eventId;
    private final List<VersionChangeRespData> versionChangeRespDataList;

    public BatchVersionChangeRespData(long eventId, List<VersionChangeRespData> versionChangeRespDataList) {
        this.eventId = eventId;
        this.versionChangeRespDataList = versionChangeRespDataList;
    }

    public long getEventId() {
        return eventId;
    }

    public List<VersionChangeRespData> getVersionChangeRespDataList() {
        return versionChangeRespDataList;
    }
}

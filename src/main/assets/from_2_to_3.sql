ALTER TABLE biResult ADD COLUMN bearing REAL;
ALTER TABLE biResult ADD COLUMN notificationRefId TEXT;

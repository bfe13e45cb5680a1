CREATE TABLE sharedCampaigns (id TEXT, tripId TEXT, tripName TEXT, campId TEXT, campName TEXT, campaign_logo TEXT);

PRAGMA auto_vacuum = INCREMENTAL;

CREATE TABLE file_info (
  filekey INTEGER PRIMARY KEY AUTOINCREMENT,
  file_path TEXT NOT NULL,
  artist TEXT NOT NULL,
  album TEXT NOT NULL,
  title TEXT NOT NULL,
  track INTEGER NOT NULL,
  genre TEXT NOT NULL,
  length_seconds INTEGER NOT NULL,
  status INTEGER NOT NULL,
  play_count INTEGER NOT NULL,
  power_bass REAL NOT NULL,
  power_mid REAL NOT NULL,
  power_treble REAL NOT NULL
);

CREATE INDEX file_info_status ON file_info (status);

CREATE TABLE mood (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT
);

CREATE TABLE song_mood (
  track_ref INTEGER NOT NULL,
  mood_id INTEGER NOT NULL,
  user_id INTEGER NOT NULL,
  value INTEGER NOT NULL,
  PRIMARY KEY (track_ref, mood_id, user_id)
);

CREATE TABLE song_suck (
  track_ref INTEGER NOT NULL,
  user_id INTEGER NOT NULL,
  value INTEGER NOT NULL,
  PRIMARY KEY (track_ref, user_id)
);

CREATE TABLE compression (
  id INTEGER PRIMARY KEY AUTOINCREMENT
);

CREATE TABLE settings (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  mp3Root TEXT,
  albumSegmentWeight INTEGER,
  albumSegmentMaxlen INTEGER,
  metadataFileName TEXT,
  desiredQueueSize INTEGER,
  compression INTEGER NOT NULL REFERENCES compression (id),
  attenuationThreshold REAL,
  attenuationMultiplier REAL,
  contributorTimeout INTEGER,
  maxFinishedPlaying INTEGER
);

CREATE TABLE users (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  name TEXT,
  password TEXT,
  role TEXT
);

INSERT INTO compression (id) VALUES (1);
INSERT INTO settings (id, mp3Root, albumSegmentWeight, albumSegmentMaxlen, metadataFileName,
    desiredQueueSize, compression, attenuationThreshold, attenuationMultiplier,
    contributorTimeout, maxFinishedPlaying)
  VALUES (1, '/mp3', 8, 21, '', 40, 1, 0.8, 30.0, 300000, 20);
INSERT INTO mood (id, name) VALUES (1, 'Default');
INSERT INTO users (id, name, password, role) VALUES (1, 'Guest', '', 'NOBODY');
INSERT INTO users (id, name, password, role) VALUES (2, 'admin', 'admin', 'CAT');
INSERT INTO sqlite_sequence (name, seq) VALUES ('file_info', 0);

PRAGMA user_version = 1;

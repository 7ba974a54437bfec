CREATE TABLE IF NOT EXISTS languages (
    code VARCHAR(16) PRIMARY KEY,
    name VARCHAR(100) NOT NULL
);
CREATE TABLE IF NOT EXISTS translations (
    category VARCHAR(200) NOT NULL,
    "KEY" VARCHAR(200) NOT NULL,
    language VARCHAR(16) NOT NULL REFERENCES languages (code),
    text VARCHAR(4000) NOT NULL,
    PRIMARY KEY (category, "KEY", language)
);

[playlist]
File1=http://127.0.0.1:8080/v1/radio/tone.wav
Title1=Campus FM
Length1=-1
NumberOfEntries=1
Version=2
